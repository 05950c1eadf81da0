/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package org.corebounce.rcp;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class IDUtilities {

	/**
	 * The symbolic name of the bundle that holds the class, or its package name when it is not
	 * loaded from a bundle.
	 */
	public static String id(Class<?> clazz) {
		Bundle bundle = FrameworkUtil.getBundle(clazz);
		return bundle == null ? clazz.getPackageName() : bundle.getSymbolicName();
	}
}

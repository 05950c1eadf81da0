/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package org.corebounce.util;

import org.eclipse.core.runtime.Platform;

public class Version {
	public enum Type {
		DEVELOPMENT, RELEASE
	}

	/**
	 * DEVELOPMENT while the platform runs in development mode (started with -dev), else RELEASE.
	 */
	public static Type getType() {
		return Platform.inDevelopmentMode() ? Type.DEVELOPMENT : Type.RELEASE;
	}
}

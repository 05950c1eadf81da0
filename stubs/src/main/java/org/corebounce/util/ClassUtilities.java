/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package org.corebounce.util;

import java.lang.invoke.MethodType;

public class ClassUtilities {

	/**
	 * The primitive type of a wrapper class, e.g. int for Integer. Any other class is returned
	 * unchanged.
	 */
	public static Class<?> toPrimitiveType(Class<?> clazz) {
		return MethodType.methodType(clazz).unwrap().returnType();
	}
}

/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public class EXE {

	/**
	 * Throws when the caller is not the SWT UI thread, the only thread that has a current display.
	 */
	public static void checkSWTThread() {
		if (Display.getCurrent() == null) {
			throw new IllegalStateException("Not on the SWT thread: " + Thread.currentThread().getName());
		}
	}
}

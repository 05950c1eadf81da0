/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public enum ExecDomain {
	SWT;

	/**
	 * Runs the runnable later on the SWT UI thread, the only way (Exec.ASYNC) that callers ask for.
	 */
	public void schedule(Runnable runnable, Exec exec) {
		Display.getDefault().asyncExec(runnable);
	}
}

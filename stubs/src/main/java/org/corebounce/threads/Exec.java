/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package org.corebounce.threads;

/**
 * How ExecDomain runs a task. ASYNC: later, without waiting for it.
 */
public enum Exec {
	ASYNC
}

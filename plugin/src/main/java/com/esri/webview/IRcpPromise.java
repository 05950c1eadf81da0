package com.esri.webview;

import org.eclipse.jetty.util.Promise;

/**
 * A promise interface.
 */
public interface IRcpPromise extends Promise<Object> {

	/**
	 * Collects the result of a promise. If the promise was rejected, then the associated exception is thrown locally.
	 * @throws Throwable
	 */
	Object await() throws Throwable;


}

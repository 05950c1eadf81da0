package com.esri.webview;

public interface IWebviewServer {
	/**
	 * createControl calls this before getServlet and before the browser loads the page.
	 */
	void registerContext(String pluginId, String resourcePath, String indexFile) throws Exception;
	
	void unregisterContext(String pluginId) throws Exception;
	
	/**
	 * Gets the URL for a plugin page.
	 * @param protocol protocol
	 * @param pluginId plugin ID
	 * @param page page (path after plugin ID). May contain a query string.
	 */
	String getUrl(String protocol, String pluginId, String page);
	
	WebviewWSServlet getServlet(String pluginId);
}

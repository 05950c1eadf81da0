/*
 * Callbacks for the lifecycle of a WebSocket connection: created, opened and closed.
 */
package com.esri.webview;

public interface IConnectionListener {
	void connectionCreated(WebSocketConnection connection);
	void connectionOpened(WebSocketConnection connection);
	void connectionClosed(WebSocketConnection connection);
}

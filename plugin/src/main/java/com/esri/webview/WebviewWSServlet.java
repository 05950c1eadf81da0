/*
 * Accepts websocket upgrades for one context. It rejects any request whose Origin authority
 * differs from its Host header and creates one WebSocketConnection per accepted request, keyed by
 * an id. Connections are kept in a synchronized map. Every created, opened and closed event is
 * forwarded to the registered IConnectionListeners. The servlet installs itself as the factory's
 * creator, so Jetty calls createWebSocket for each upgrade.
 */
package com.esri.webview;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

@SuppressWarnings("serial")
class WebviewWSServlet extends WebSocketServlet implements WebSocketCreator {

	private final Map<Integer, WebSocketConnection> connections = Collections.synchronizedMap(new HashMap<>());
	private final ListenerList<IConnectionListener> connectionListeners;

	WebviewWSServlet() {
		this.connectionListeners = new ListenerList<>();
	}

	@Override
	public void configure(WebSocketServletFactory factory) {
		factory.setCreator(this);
	}

	@Override
	public Object createWebSocket(ServletUpgradeRequest request, ServletUpgradeResponse response) {
		// only pages served by this server may open a websocket
		if (!isSameOrigin(request)) {
			try {
				response.sendForbidden("Origin not allowed");
			} catch (IOException e) {
				Activator.getDefault().log.warning("failed to reject websocket request", e);
			}
			// For a rejected request, no connection object is created, stored or announced to
			// listeners.
			return null;
		}
		// id param from the request, otherwise derived from the request's hash code
		List<String> id = request.getParameterMap().get("id");
		int instanceId;
		if (id != null && id.size() > 0) {
			// For example, "?id=7" gives 7. A second socket with the same id replaces the first
			// one's map entry.
			instanceId = Integer.parseInt(id.get(0));
		} else {
			instanceId = request.hashCode();
		}
		// create connection
		WebSocketConnection connection = new WebSocketConnection(instanceId, this);
		connections.put(instanceId, connection);
		// forward to connection listener
		notifyListeners(listener -> listener.connectionCreated(connection));
		return connection;
	}

	private static boolean isSameOrigin(ServletUpgradeRequest request) {
		String origin = request.getOrigin();
		// A request without an Origin header passes the check.
		if (origin == null) {
			return true;
		}
		String host = request.getHeader("Host");
		try {
			String authority = new URI(origin).getAuthority();
			return authority != null && authority.equalsIgnoreCase(host);
		} catch (URISyntaxException e) {
			// An Origin that cannot be parsed as a URI is rejected.
			return false;
		}
	}

	void connectionOpened(WebSocketConnection connection) {
		notifyListeners(listener -> listener.connectionOpened(connection));
	}

	void removeConnection(WebSocketConnection connection) {
		// Only this socket's own entry is removed, so a newer socket with the same id stays.
		this.connections.remove(connection.getId(), connection);
		notifyListeners(listener -> listener.connectionClosed(connection));
	}

	private void notifyListeners(Consumer<IConnectionListener> operation) {
		// Listeners are called one after another on the caller's thread, so an exception from one
		// listener stops the rest from being notified.
		for (Object listener : this.connectionListeners.getListeners()) {
			operation.accept((IConnectionListener) listener);
		}
	}

	public void addConnectionListener(IConnectionListener listener) {
		// Adding a listener that is already in the list has no effect.
		this.connectionListeners.add(listener);
	}

	public void removeConnectionListener(IConnectionListener listener) {
		this.connectionListeners.remove(listener);
	}
}

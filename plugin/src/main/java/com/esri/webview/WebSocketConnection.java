/*
 * Wraps one Jetty websocket endpoint. It keeps the session from connect until close and reports
 * both events to the owning servlet. Each incoming text message is parsed from JSON into an
 * RpcMessage and passed to the attached RpcConnection, and outgoing RpcMessages are serialized
 * onto the session. Session settings build up as a composed configurator, which runs on connect
 * and runs again when settings change after the session is already open.
 */
package com.esri.webview;

import java.io.IOException;
import java.io.Reader;
import java.util.function.Consumer;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class WebSocketConnection {

	private volatile Session session;

	private final WebviewWSServlet servlet;

	private final int id;
	private volatile RpcConnection rpc;

	/**
	 * The chain starts with a zero idle timeout, and later limits are appended to this step.
	 */
	private volatile Consumer<Session> sessionConfigurator = session -> session.setIdleTimeout(0);

	public WebSocketConnection(int id, WebviewWSServlet servlet) {
		this.id = id;
		this.servlet = servlet;
	}

	public int getId() {
		return id;
	}

	@OnWebSocketConnect
	public void onConnect(Session session) {
		this.session = session;
		sessionConfigurator.accept(session);
		servlet.connectionOpened(this);
	}

	@OnWebSocketClose
	public void onClose(Session session, int statusCode, String reason) {
		// Clearing the session makes every later sendMessage throw an IOException instead of
		// writing to a closed session.
		this.session = null;
		servlet.removeConnection(this);
	}

	public void setMaxMessageSize(int maxMessageSize) {
		// Each call appends to the chain, so earlier steps run again and the last call wins. For
		// example, calling with 65536 and then 1048576 leaves all four limits at 1048576.
		sessionConfigurator = sessionConfigurator.andThen((session) -> {
			WebSocketPolicy policy = session.getPolicy();
			policy.setMaxBinaryMessageSize(maxMessageSize);
			policy.setMaxBinaryMessageBufferSize(maxMessageSize);
			policy.setMaxTextMessageSize(maxMessageSize);
			policy.setMaxTextMessageBufferSize(maxMessageSize);
		});
		// If onConnect has already run, the new chain is applied at once, because connect will not
		// apply it again.
		if (session != null) {
			sessionConfigurator.accept(session);
		}
	}

	@OnWebSocketMessage
	public void onText(Session session, Reader reader) {
		if (session.isOpen()) {
			try {
				RpcMessage rpcMessage = JsonConverter.deserializeJsonToJavaObject(reader, RpcMessage.class);
				// This relies on setRpcConnection having been called before the first message
				// arrives.
				rpc.processMessage(rpcMessage);
			} catch (IOException e) {
				Activator.getDefault().log.warning("failed to parse websocket message", e);
			}
		}
	}

	void setRpcConnection(RpcConnection rpc) {
		this.rpc = rpc;
	}

	/**
	 * The method is synchronized so that concurrent senders do not interleave writes on the one
	 * remote endpoint. The volatile session is read once into a local, so a concurrent onClose
	 * cannot null it between the check and the send.
	 */
	synchronized void sendMessage(RpcMessage message) throws IOException {
		Session session = this.session;
		if (session == null) {
			throw new IOException("No active websocket session");
		} else {
			String json = JsonConverter.serializeJavaObjectToJson(message);
			session.getRemote().sendString(json);
		}
	}

	@OnWebSocketError
	public void onError(Throwable error) {
		Activator.getDefault().log.warning("websocket error", error);
	}
}

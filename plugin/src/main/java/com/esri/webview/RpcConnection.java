package com.esri.webview;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;

/**
 * Handles rpc messages between an eclipse service and the webclient.
 * 
 * Web client ---WebviewWSServlet messages through WebSocketConnection---> RpcConnection
 */
public class RpcConnection implements IConnectionListener {
	/**
	 * Seconds each outgoing request waits for the page's socket to open before failing.
	 */
	private static final int RPC_CONNECTION_TIMEOUT = 20; // 20 seconds

	private final int id;

	// Java interface to expose to the javascript client
	private volatile RpcServiceDelegate rpcServiceDelegate;

	private AtomicReference<WebSocketConnection> connection;

	private AtomicInteger nextRequestId = new AtomicInteger();

	private Map<Integer, CompletableFuture<Object>> openRequests = Collections
			.synchronizedMap(new HashMap<Integer, CompletableFuture<Object>>());

	private volatile boolean isDown = false;

	/**
	 * Settings applied to every adopted socket, including sockets adopted after the call.
	 */
	private volatile Consumer<WebSocketConnection> connectionConfigurator = conn -> {};

	/**
	 * Released once, on the first open, and never re-armed, so later sends skip the wait.
	 */
	private volatile CountDownLatch isUp;

	public RpcConnection(int id) {
		this.isUp = new CountDownLatch(1);
		this.connection = new AtomicReference<>();
		this.id = id;
	}

	/**
	 * Sets the interface exposed to the javascript client. A method such as
	 * 
	 * <pre>
	 * public LoginResponse login(String username, String password);
	 * </pre>
	 * 
	 * is invoked from javascript as
	 * 
	 * <pre>
	 * Rpc.login('username', 'password')
	 * 	.done(function(loginResponse) {...});
	 * </pre>
	 * 
	 * @param interfaceClass  an interface definition
	 * @param implementation  a java implementation of the service
	 */
	public <T> void setInterface(Class<? super T> interfaceClass, T implementation) {
		this.rpcServiceDelegate = new RpcServiceDelegate(interfaceClass, implementation);
	}



	/**
	 * Sets the maximum message size
	 *
	 * @param maxMessageSize
	 *            The maximum message size
	 */
	public void setMaxMessageSize(final int maxMessageSize) {
		// Chaining keeps earlier settings. Calling this twice applies both sizes, and the last one
		// wins.
		this.connectionConfigurator = connectionConfigurator.andThen(
				connection -> connection.setMaxMessageSize(maxMessageSize)
				);

		// A socket that is already adopted gets the whole chain again at once.
		WebSocketConnection connection = this.connection.get();

		if (connection != null) {
			connectionConfigurator.accept(connection);
		}
	}

	/**
	 * Invoke a method on the webclient.
	 */
	public void callNoResult(String method, Object... params) throws IOException {
		sendRequest(createRpcRequest(method, params));
	}

	/**
	 * Invoke a method on the webclient and get a Future.
	 */
	public Future<Object> callWithResult(int timeoutMillis, String method, Object... params) throws IOException {
		RpcRequest request = createRpcRequest(method, params);
		return addToOpenRequestsAndSend(request, timeoutMillis);
	}

	private RpcRequest createRpcRequest(String method, Object... params) {
		RpcRequest request = new RpcRequest();
		// Ids start at 1 and are shared with callNoResult. Responses are matched back to calls
		// only by this id.
		request.id = nextRequestId.incrementAndGet();
		request.method = method;
		request.params = params;
		return request;
	}

	private Future<Object> addToOpenRequestsAndSend(RpcRequest request, int timeoutMillis) throws IOException {
		try {
			CompletableFuture<Object> future = new CompletableFuture<>();
			// The future is registered before sending, so even an immediate response finds it.
			this.openRequests.put(request.id, future);

			sendRequest(request);

			// The timer starts after sending, so the wait for the socket (up to 20 s) is not
			// counted in timeoutMillis.
			startCallTimeout(future, request.id, timeoutMillis);

			return future;
		} catch (Throwable e) {
			// On a failed send the entry is removed, so no future stays pending forever.
			this.openRequests.remove(request.id);
			throw e;
		}
	}

	/**
	 * A single daemon timer thread serves all connections and does not keep the JVM running.
	 */
	private static final Timer TIMEOUT_TIMER = new Timer(true);

	private void startCallTimeout(CompletableFuture<Object> future, final int requestId, int timeoutMillis) {
		TIMEOUT_TIMER.schedule(new TimerTask() {

			@Override
			public void run() {
				// A response or setDown may already have completed the future, and then nothing is
				// removed.
				if (!future.isDone()) {
					openRequests.remove(requestId);
					future.completeExceptionally(new TimeoutException("JS execution timed out."));
				}
			}
		}, timeoutMillis);
	}


	/**
	 * Sends a request to the browser.
	 * 
	 * @param rpcRequest the request
	 * @throws IOException
	 */
	private void sendRequest(RpcRequest rpcRequest) throws IOException {
		// Blocks the calling thread for up to 20 seconds until the page's socket opens.
		try {
			// Wait for weclient to connect
			if (!this.isUp.await(RPC_CONNECTION_TIMEOUT, TimeUnit.SECONDS)) {
				throw new NoWebsocketConnectionException();
			}
		} catch (@SuppressWarnings("unused") InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the websocket connection.");
		}
		// Checked after the wait, because setDown may have run in the meantime.
		if (this.isDown) {
			throw new IOException("RPC connection is down.");
		}

		sendMessage(rpcRequest);
	}

	@Override
	public void connectionCreated(WebSocketConnection connection) {
		// Every socket of the servlet is announced here. Only the one carrying this id is adopted
		// and configured.
		if (this.id == connection.getId()) {
			this.connection.set(connection);
			connection.setRpcConnection(this);

			this.connectionConfigurator.accept(connection);
		}
	}

	@Override
	public void connectionOpened(WebSocketConnection connection) {
		if (this.id == connection.getId()) {
			this.isUp.countDown();
		}
	}

	@Override
	public void connectionClosed(WebSocketConnection connection) {
		// Cleared only if the closing socket is the adopted one, so a newer socket stays in place.
		this.connection.compareAndSet(connection, null);
	}

	/**
	 * Called when a new RpcMessage has been received.
	 *
	 * @param message
	 *            The rpc message
	 */
	void processMessage(RpcMessage message) {
		if (message instanceof RpcRequest) {
			processRequest((RpcRequest) message);
		} else {
			// Any message that is not a request is treated as a response.
			processResponse((RpcResponse) message);
		}
	}

	/**
	 * Executes an RpcRequest on the java side (asynchronously on the SWT thread), which then sends the RpcResponse.
	 *
	 * @param request
	 *            The RPC request
	 */
	private void processRequest(final RpcRequest request) {
		try {
			if (this.rpcServiceDelegate == null) {
				sendError("No interface registered", request, null);
			} else {
				// Handle requests from the javascript client on the SWT thread.
				try {
					// Scheduled asynchronously, so the socket thread does not wait for the service
					// call.
					ExecDomain.SWT.schedule(new Runnable() {

						@Override
						public void run() {
							callMethodAndSendResponse(request);
						}
					}, Exec.ASYNC);
				} catch (Throwable e) {
					// A scheduling failure is reported to the client before it is rethrown.
					String message = "Request ended in exception. Message: " + e.getMessage();
					sendError(message, request, null);
					throw e;
				}
			}
		} catch (IOException e) {
			Activator.getDefault().log.warning("Failed to send RPC message", e);
		}
	}

	private void callMethodAndSendResponse(final RpcRequest request) {
		try {
			RpcResponse response = this.rpcServiceDelegate.invokeRequestMethod(request);
			sendMessage(response);
		} catch (IOException e) {
			Activator.getDefault().log.warning("Failed to send RPC message", e);
		}

	}

	/**
	 * Processes a RpcResponse from the browser. Called by #processMessage.
	 *
	 * @param rpcResponse
	 *            The RPC response.
	 */
	private void processResponse(RpcResponse rpcResponse) {
		// Removing the entry makes a duplicate response, or one arriving after the timeout, a
		// no-op.
		CompletableFuture<Object> openRequest = this.openRequests.remove(rpcResponse.id);
		if (openRequest == null) {
			return;
		}

		if (rpcResponse.error == null) {
			openRequest.complete(rpcResponse.result);
		} else {
			Object error = rpcResponse.error;
			// An error string from the client becomes a RuntimeException that carries the string.
			Exception errorObject = error instanceof Exception ? (Exception) error
					: new RuntimeException("Rpc call failed with error '" + rpcResponse.error + "'");

			openRequest.completeExceptionally(errorObject);
		}
	}

	private void sendError(String message, RpcRequest rpcRequest, Throwable e) throws IOException {
		RpcResponse response = new RpcResponse();
		response.id = rpcRequest.id;
		response.error = message;
		Activator.getDefault().log.warning(message, e);
		sendMessage(response);
	}

	private void sendMessage(RpcMessage message) throws IOException {
		// After setDown, messages are dropped without error. sendRequest callers already fail on
		// isDown.
		if (this.isDown) {
			return;
		}

		WebSocketConnection c = this.connection.get();
		if (c == null) {
			throw new NoWebsocketConnectionException();
		}

		c.sendMessage(message);
	}

	/**
	 * Fails every pending call with an IOException. Passing false allows sending again but does
	 * not restore those calls.
	 */
	public void setDown(boolean isDown) {
		this.isDown  = isDown;
		// Iterates over a copy, because entries are removed inside the loop.
		List<Map.Entry<Integer, CompletableFuture<Object>>> list = new ArrayList<>(this.openRequests.entrySet());
		for (Map.Entry<Integer, CompletableFuture<Object>> openRequest : list) {
			this.openRequests.remove(openRequest.getKey());
			openRequest.getValue().completeExceptionally(new IOException("RPC Connection went down."));
		}
	}

	public static class NoWebsocketConnectionException extends IOException {
		private static final long serialVersionUID = 1L;

		public NoWebsocketConnectionException() {
			super("No open websocket connection");
		}
	}
}

/*
 * Tests RpcConnection and WebviewWSServlet together over a real socket. Each test starts Jetty on
 * a free port and registers RpcConnections by id as listeners of the servlet. It then connects a
 * socket whose id query parameter picks the connection it joins. Frames the page receives land in
 * the received queue, and next takes them while dispatching the display, since calls from the page
 * are expected to run on the display's thread and would otherwise stay queued. The tests cover
 * calls in both directions, error answers, timeouts, setDown, a reconnecting page and the Origin
 * check.
 */
package com.esri.webview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.corebounce.rcp.Log;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A real Jetty server holds the WebviewWSServlet, java.net.http's WebSocket plays the page, and
 * the SWT display is pumped on the test thread.
 */
class WebviewRpcTest {
	/**
	 * What the page calls by method name: add gives a plain result, name a value per instance, and
	 * fail always throws.
	 */
	public interface Service {
		int add(int a, int b);

		String name();

		void fail();
	}

	static class ServiceImpl implements Service {
		final String name;
		/**
		 * Set by add, so a test can check which thread ran the call.
		 */
		Thread caller;

		ServiceImpl(String name) {
			this.name = name;
		}

		@Override
		public int add(int a, int b) {
			caller = Thread.currentThread();
			return a + b;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public void fail() {
			throw new IllegalStateException("broken");
		}
	}

	/**
	 * Shared by all tests; the test thread creates it, which makes that thread its UI thread, and
	 * next pumps it.
	 */
	private static Display display;
	private Server jetty;
	private WebviewWSServlet servlet;
	/**
	 * Text frames the page's sockets receive, added on the HTTP client's threads and taken by
	 * next; a fresh queue per test instance.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@BeforeAll
	static void createDisplay() {
		display = new Display();
	}

	@AfterAll
	static void disposeDisplay() {
		display.dispose();
	}

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port; port() reads it back after start.
		jetty = new Server(new InetSocketAddress("localhost", 0));
		ServletContextHandler context = new ServletContextHandler();
		servlet = new WebviewWSServlet();
		context.addServlet(new ServletHolder(servlet), "/websocket");
		jetty.setHandler(context);
		jetty.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		jetty.stop();
	}

	/**
	 * Valid only after jetty.start, when the first connector is bound.
	 */
	private int port() {
		return ((NetworkConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	/**
	 * A socket opened with ?id=N is expected to join the connection registered with id N.
	 */
	private RpcConnection listen(int id) {
		RpcConnection rpc = new RpcConnection(id);
		servlet.addConnectionListener(rpc);
		return rpc;
	}

	/**
	 * Opens the page's socket, with an Origin header unless origin is null.
	 */
	private WebSocket connect(String query, String origin) throws Exception {
		WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
		if (origin != null) {
			builder.header("Origin", origin);
		}
		URI uri = URI.create("ws://localhost:" + port() + "/websocket" + query);
		return builder.buildAsync(uri, new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				received.add(data.toString());
				// Asks for the next frame; without it the listener would get no frame after this
				// one.
				webSocket.request(1);
				return null;
			}
		}).get(5, TimeUnit.SECONDS);
	}

	/**
	 * The next message the page receives, while the SWT display runs the scheduled calls.
	 */
	private String next() throws Exception {
		// Five-second budget; between polls the display runs pending work, and the thread sleeps 5
		// ms only when nothing was dispatched.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			String message = received.poll();
			if (message != null) {
				return message;
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(5);
			}
		}
		throw new TimeoutException("The page received nothing");
	}

	@Test
	void pageCallsJavaOnTheSwtThread() throws Exception {
		ServiceImpl service = new ServiceImpl("seven");
		listen(7).setInterface(Service.class, service);
		WebSocket page = connect("?id=7", null);

		// Request shape: id, method name and positional params; the answer repeats the id and
		// carries result.
		page.sendText("{\"id\":1,\"method\":\"add\",\"params\":[2,3]}", true);

		assertEquals("{\"id\":1,\"result\":5}", next());
		// add ran on the display's thread, not on the socket's.
		assertSame(display.getThread(), service.caller);
	}

	@Test
	void pageGetsErrorsForUnknownMethodBadParameterThrowingMethodAndNoInterface() throws Exception {
		listen(7).setInterface(Service.class, new ServiceImpl("seven"));
		// Connection 8 has no interface, so any call from its socket gets an error.
		listen(8);
		WebSocket page = connect("?id=7", null);

		page.sendText("{\"id\":1,\"method\":\"missing\",\"params\":[]}", true);
		assertEquals("{\"id\":1,\"error\":\"Method missing() not found in interface " + Service.class.getName()
				+ "\"}", next());
		page.sendText("{\"id\":2,\"method\":\"add\",\"params\":[\"x\",1]}", true);
		// The string "x" can't become an int, so the page gets an error naming parameter arg0
		// instead of a result.
		assertTrue(next().startsWith("{\"id\":2,\"error\":\"Failed to cast parameter arg0 of method add()"));
		page.sendText("{\"id\":3,\"method\":\"fail\",\"params\":[]}", true);
		assertTrue(next().startsWith("{\"id\":3,\"error\":\"Failed to invoke method fail()"));

		WebSocket other = connect("?id=8", null);
		other.sendText("{\"id\":4,\"method\":\"name\",\"params\":[]}", true);
		// The socket with id 8 reaches the connection that has no interface.
		assertEquals("{\"id\":4,\"error\":\"No interface registered\"}", next());
	}

	@Test
	void pageLogsAtItsSeverityWithItsStackText() throws Exception {
		List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Catches the records of the logger named after this class, the one that Log.get(this)
		// writes to.
		Logger.getLogger(getClass().getName()).addHandler(handler);
		listen(7).setInterface(ILogService.class, new LogService(Log.get(this)));
		WebSocket page = connect("?id=7", null);

		// A null severity and a null stack are expected to give an INFO record with no throwable;
		// the answer holds only the id, as log returns nothing.
		page.sendText("{\"id\":1,\"method\":\"log\",\"params\":[null,\"plain\",null]}", true);
		assertEquals("{\"id\":1}", next());
		String stack = "Error: lost\n    at load (index.js:3:9)\n";
		// The stack's newlines are escaped for JSON; the formatted record must end with that stack
		// as the page sent it.
		page.sendText("{\"id\":2,\"method\":\"log\",\"params\":[\"ERROR\",\"failed\",\"" + stack.replace("\n", "\\n")
				+ "\"]}", true);
		assertEquals("{\"id\":2}", next());
		// Removed before the asserts, as the logger outlives the test and would keep collecting
		// records.
		Logger.getLogger(getClass().getName()).removeHandler(handler);

		assertEquals(Level.INFO, records.get(0).getLevel());
		assertNull(records.get(0).getThrown());
		assertEquals(Level.SEVERE, records.get(1).getLevel());
		// With the default format, SimpleFormatter writes level and message, then a newline and
		// the throwable's printed trace, then a line end.
		assertTrue(new SimpleFormatter().format(records.get(1)).endsWith("SEVERE: failed\n" + stack + "\n"));
	}

	@Test
	void javaCallsPageAndGetsItsResult() throws Exception {
		RpcConnection rpc = listen(7);
		WebSocket page = connect("?id=7", null);

		// The first call made from Java on this connection carries id 1.
		Future<Object> greeting = rpc.callWithResult(5000, "greet", "Java");
		assertEquals("{\"id\":1,\"method\":\"greet\",\"params\":[\"Java\"]}", next());
		page.sendText("{\"id\":1,\"result\":\"Hello Java\"}", true);
		assertEquals("Hello Java", greeting.get(5, TimeUnit.SECONDS));

		Future<Object> nothing = rpc.callWithResult(5000, "clear");
		next();
		// An answer with neither result nor error completes the future with null.
		page.sendText("{\"id\":2}", true);
		assertNull(nothing.get(5, TimeUnit.SECONDS));
	}

	@Test
	void javaCallFailsOnPageErrorTimeoutAndSetDown() throws Exception {
		RpcConnection rpc = listen(7);
		WebSocket page = connect("?id=7", null);

		Future<Object> rejected = rpc.callWithResult(5000, "greet");
		next();
		page.sendText("{\"id\":1,\"error\":\"no greeting\"}", true);
		ExecutionException error = assertThrows(ExecutionException.class, () -> rejected.get(5, TimeUnit.SECONDS));
		assertEquals("Rpc call failed with error 'no greeting'", error.getCause().getMessage());

		// With a 50 ms timeout and no answer, the future fails with a TimeoutException.
		Future<Object> unanswered = rpc.callWithResult(50, "greet");
		error = assertThrows(ExecutionException.class, () -> unanswered.get(5, TimeUnit.SECONDS));
		assertInstanceOf(TimeoutException.class, error.getCause());

		Future<Object> pending = rpc.callWithResult(5000, "greet");
		// setDown(true) fails a call that is still waiting, with an IOException as cause.
		rpc.setDown(true);
		error = assertThrows(ExecutionException.class, () -> pending.get(5, TimeUnit.SECONDS));
		assertInstanceOf(IOException.class, error.getCause());
	}

	@Test
	void reconnectedPageStaysReachableWhenItsOldSocketCloses() throws Exception {
		RpcConnection rpc = listen(7);
		CountDownLatch closed = new CountDownLatch(1);
		// A second listener that signals when the servlet reports a closed socket, so the test can
		// wait for the close to be handled.
		servlet.addConnectionListener(new RpcConnection(0) {
			@Override
			public void connectionClosed(WebSocketConnection connection) {
				closed.countDown();
			}
		});
		WebSocket old = connect("?id=7", null);
		// A second socket with the same id, as a reloaded page would open.
		connect("?id=7", null);

		old.sendClose(WebSocket.NORMAL_CLOSURE, "reload").get(5, TimeUnit.SECONDS);
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		// After the old socket closes, the call still reaches the newer socket.
		rpc.callNoResult("greet", "again");
		assertEquals("{\"id\":1,\"method\":\"greet\",\"params\":[\"again\"]}", next());
	}

	@Test
	void socketNeedsMatchingOriginAndJoinsTheConnectionOfItsId() throws Exception {
		listen(7).setInterface(Service.class, new ServiceImpl("seven"));
		listen(8).setInterface(Service.class, new ServiceImpl("eight"));

		// An Origin with another port is refused, so the handshake fails.
		assertThrows(ExecutionException.class, () -> connect("?id=8", "http://localhost:1"));

		// An Origin that matches the server's own host and port is accepted.
		WebSocket page = connect("?id=8", "http://localhost:" + port());
		// No params field here; name takes none and is still called.
		page.sendText("{\"id\":1,\"method\":\"name\"}", true);
		assertEquals("{\"id\":1,\"result\":\"eight\"}", next());
	}
}

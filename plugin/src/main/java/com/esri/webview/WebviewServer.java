/*
 * Runs one embedded Jetty server on localhost and lets callers mount contexts by path. Each
 * context serves static files from a plugin bundle entry and a websocket servlet at "/websocket".
 * Paths are normalized to one leading slash and no trailing slash, and registering a path that is
 * already present does nothing. OSGi activation starts the server and deactivation stops it.
 * getUrl and getLocalPort read the port the server actually bound, so they give a real port only
 * once it has started.
 */
package com.esri.webview;

import java.net.InetSocketAddress;
import java.util.List;

import org.corebounce.threads.EXE;
import org.corebounce.util.Version;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * WebView server as an OSGi component
 *
 */
@Component
public class WebviewServer implements IWebviewServer {

	private static final String PATH_SEPARATOR = "/";
	// The Jetty server
	private Server jetty;

	/**
	 * This collection is the server's only handler, and every registered context is added to it or
	 * removed from it.
	 */
	private ContextHandlerCollection contexts;

	private static Server createLocalhostJettyInstance(int port) {
		return new Server(new InetSocketAddress("localhost", port));
	}

	public WebviewServer() {
		// Port 0 lets the operating system pick a free port once the server starts, and
		// getLocalPort reports that port.
		jetty = createLocalhostJettyInstance(0);
		contexts = new ContextHandlerCollection();
		jetty.setHandler(contexts);
	}

	@Override
	public void registerContext(String path, String resourcePath, String welcomePage) throws Exception {
		// The unsanitized path also serves as the bundle id. For example, "com.example.ui" mounts
		// at "/com.example.ui" and reads files from the bundle "com.example.ui".
		registerContext(path, path, resourcePath, welcomePage);
	}

	public void registerContext(String path, String pluginId,
			String resourcePath, String welcomePage) throws Exception {

		// Registration, removal and lookup all call EXE.checkSWTThread first, so the context
		// collection is changed from that thread.
		EXE.checkSWTThread();
		
		path = sanitizePath(path);
		
		ServletContextHandler existing = findHandler(path);
		// A duplicate path returns silently and keeps the first registration's resource path and
		// welcome page.
		if (existing != null) {
			return;
		}
		
		ServletContextHandler contextHandler = createHandler(path, pluginId, resourcePath, welcomePage);
		this.contexts.addHandler(contextHandler);
		// The new context is started explicitly as soon as it is added to the collection.
		contextHandler.start();

		if (Version.getType() == Version.Type.DEVELOPMENT) {
			Activator.getDefault().log.info("Webview context registered at " + getUrl("http", path, welcomePage));
		}
	}

	@Override
	public void unregisterContext(String path) throws Exception {
		EXE.checkSWTThread();
		ServletContextHandler existing = findHandler(sanitizePath(path));
		if (existing != null) {
			// The context is stopped before it is removed, so it no longer serves files or
			// websocket upgrades.
			existing.stop();
			this.contexts.removeHandler(existing);
		}
	}

	private ServletContextHandler createHandler(String path, String pluginId, String resourcePath, String welcomePage) {
		
		ServletContextHandler servletContextHandler = new ServletContextHandler();
		servletContextHandler.setContextPath(path);
		servletContextHandler.setWelcomeFiles(new String[] {welcomePage});
		// The bundle must be resolvable by pluginId, and its entry for resourcePath becomes the
		// root for static files.
		Resource resource = Resource.newResource(Platform.getBundle(pluginId).getEntry(resourcePath));
		servletContextHandler.setBaseResource(resource);
		servletContextHandler.insertHandler(new ResourceHandler());
		// Each context gets its own servlet instance, and getServlet later finds that instance by
		// this path.
		servletContextHandler.addServlet(new ServletHolder(new WebviewWSServlet()), "/websocket");
		return servletContextHandler;
	}

	/**
	 * Examples: "app/" becomes "/app", "/app" is left as is, and "" and "/" both become "/". Only
	 * one trailing slash is removed, so "app//" becomes "/app/".
	 */
	private String sanitizePath(String path) {
		if (path.endsWith(PATH_SEPARATOR)) {
			path = path.substring(0, path.length() - 1);
		}
		if (!path.startsWith(PATH_SEPARATOR)) {
			path = PATH_SEPARATOR + path;
		}
		return path;
	}

	private ServletContextHandler findHandler(String path) {
		Handler[] handlers = this.contexts.getHandlers();
		// The collection may report null rather than an empty array before any handler has been
		// added.
		if (handlers == null) {
			return null;
		} else {
			for (Handler handler : handlers) {
				if (handler instanceof ServletContextHandler) {
					if (path.equals(((ServletContextHandler) handler).getContextPath())) {
						return (ServletContextHandler) handler;
					}
				}
			}
		}
		return null;
	}

	@Activate
	public void start() {
		try {
			this.jetty.start();
		} catch (Exception e) {
			Activator.getDefault().log.severe("HTTPServer.start() cannot start http server ", e);
		}
	}

	@Deactivate
	public void stop() {
		try {
			this.jetty.stop();
		} catch (Exception e) {
			Activator.getDefault().log.severe("HTTPServer.stop() cannot stop http server ", e);
		}
	}

	public void dispose() {
		// This only drops the reference to the server and does not stop it.
		jetty = null;
	}

	public int getLocalPort() {
		// The constructor creates exactly one connector, so index 0 is the localhost connector.
		return ((NetworkConnector)this.jetty.getConnectors()[0]).getLocalPort();
	}

	@Override
	public String getUrl(String protocol, String path, String file) {
		StringBuilder buf = new StringBuilder();
		buf.append(protocol);
		buf.append("://localhost:");
		buf.append(getLocalPort());
		buf.append(sanitizePath(path));
		if (file != null) {
			buf.append(sanitizePath(file));
		}
		return buf.toString();
	}

	@Override
	public WebviewWSServlet getServlet(String path) {
		EXE.checkSWTThread();
		ServletContextHandler context = findHandler(sanitizePath(path));
		if (context == null) {
			return null;
		}
		// If the context holds more than one WebviewWSServlet, the first holder's instance is
		// returned.
		List<ServletHolder> servlets = context.getServletHandler().getServlets(WebviewWSServlet.class);
		if (servlets.size() > 0) {
			return (WebviewWSServlet) servlets.get(0).getServletInstance();
		}
		return null;
	}
}

/*
 * Sets up one embedded browser that talks to the local webview server. createControl creates the
 * browser, registers the plugin's static resources with the server, adds a new RpcConnection as a
 * WebSocket connection listener, lets the subclass register its RPC interface, and loads a page
 * URL that carries the WebSocket address. The connection id links the page's WebSocket back to
 * that RpcConnection. Disposing the browser widget marks the connection down, and dispose removes
 * the listener from the servlet.
 */
package com.esri.webview;

import com.esri.swtchr.BrowserManager;
import com.esri.swtchr.IBrowser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * This class handles the nitty gritty details of setting up a webview.
 */
public abstract class AbstractWebClientModule {
	private IWebviewServer server;
	private IBrowser browser;
	private RpcConnection rpcConnection;


	public void createControl(final Composite parent) {
		browser = BrowserManager.create(parent);
		
		try {
			String pluginId = getPluginId();
			String startPage = getStartPage();
			// The id is sent in the WebSocket query, and RpcConnection only accepts connections
			// whose id matches it.
			int connectionId = getConnectionId();
			
			rpcConnection = new RpcConnection(connectionId);
			
			getServer().registerContext(pluginId, getResourceBase(), startPage);
			getServer().getServlet(pluginId).addConnectionListener(rpcConnection);
			registerInterface(rpcConnection);
			
			String url = getUrl(pluginId, startPage, connectionId);
			
			this.browser.setUrl(url);
			
		} catch (Exception e) {
			// Failures are only logged, and the browser is left without a page.
			Activator.getDefault().log.severeNoDialog("Failed to initialize webview context", e);
		}

		this.browser.getWidget().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				getRpcConnection().setDown(true);
			}
		});
	}

	private String getUrl(String pluginId, String startPage, int connectionId) {
		// A system property named after the concrete class plus ".url" overrides the page address;
		// the WebSocket address still points at the local server.
		String url = System.getProperty(getClass().getName() + ".url");
		if (url == null) {
			url = getServer().getUrl("http", pluginId, startPage);
		}
		String wsUrl = getServer().getUrl("ws", pluginId, "websocket?id="+ connectionId);
		
		// The WebSocket URL is encoded so that its own "?id=" survives inside the wsUrl parameter
		// the page reads.
		url += "?wsUrl="+ URLEncoder.encode(wsUrl, StandardCharsets.UTF_8);
		
		return url;
	}


	protected String getPluginId() {
		return FrameworkUtil.getBundle(getClass()).getSymbolicName();
	}
	
	protected String getResourceBase() {
		return "web/dist/";
	}
	
	protected String getStartPage() {
		return "index.html";
	}
	
	protected int getConnectionId() {
		return hashCode();
	}
	
	public RpcConnection getRpcConnection() {
		return rpcConnection;
	}

	abstract protected void registerInterface(RpcConnection rpcConnection);

	public void dispose() {
		WebviewWSServlet servlet = getServer().getServlet(getPluginId());
		if (servlet != null) {
			servlet.removeConnectionListener(rpcConnection);
		}
	}

	public IBrowser getBrowser() {
		return browser;
	}

	/**
	 * Resolved on first use from the active workbench window's context and then cached, so the
	 * first call needs an active workbench window.
	 */
	private IWebviewServer getServer() {
		if (server == null) {
			IEclipseContext windowContext = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getService(IEclipseContext.class);
			server = windowContext.get(IWebviewServer.class);
		}
		return server;
	}

	public String getUrl() {
		return getUrl(getPluginId(), getStartPage(), getConnectionId());
	    
	}

}

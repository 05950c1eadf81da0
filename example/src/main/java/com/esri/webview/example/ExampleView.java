package com.esri.webview.example;

import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Composite;

import com.esri.webview.AbstractWebview;
import com.esri.webview.RpcConnection;

/**
 * Shows the example's index.html, and once it is created, asks the page for a greeting.
 */
public class ExampleView extends AbstractWebview {
	public static final String ID = "com.esri.webview.example.view";

	private final Log log = Log.get(this);

	@Override
	public void createPartControl(Composite parent) {
		module = new ExampleModule();
		module.createControl(parent);

		// The call waits for the page's socket, so it runs off the UI thread.
		RpcConnection rpcConnection = module.getRpcConnection();
		new Thread(() -> {
			try {
				log.info("The page answered: " + rpcConnection.callWithResult(10000, "greet", "Java").get());
			} catch (Exception e) {
				log.warning("The page did not answer", e);
			}
		}, "Example page call").start();
	}
}

/*
 * Opens the example view on the UI thread, reaches its RpcConnection through AbstractWebview's
 * module field, and checks that the page answers a greet call. Once the view is hidden, a new call
 * is expected to fail right away with an IOException.
 */
package com.esri.webview.tests;

import static com.esri.webview.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.esri.webview.AbstractWebClientModule;
import com.esri.webview.AbstractWebview;
import com.esri.webview.RpcConnection;
import com.esri.webview.example.ExampleView;

class WebviewTest {

	@Test
	void viewPageAnswersJavaUntilTheViewIsClosed() throws Exception {
		IWorkbenchPage page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		ExampleView view = ui(() -> (ExampleView) page.showView(ExampleView.ID));
		Field module = AbstractWebview.class.getDeclaredField("module");
		// setAccessible lets the test read the field from outside its class.
		module.setAccessible(true);
		RpcConnection rpcConnection = ((AbstractWebClientModule) module.get(view)).getRpcConnection();

		assertEquals("Hello test, this is the page.",
				rpcConnection.callWithResult(10000, "greet", "test").get(30, TimeUnit.SECONDS));

		ui(() -> {
			page.hideView(view);
			return null;
		});
		// After hideView, callWithResult itself throws instead of handing back a future.
		assertThrows(IOException.class, () -> rpcConnection.callWithResult(10000, "greet", "test"));
	}
}

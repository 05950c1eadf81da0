/*
 * Checks the IWebviewServer that the workbench window's context provides. A page is served only
 * while its context is registered, and registering the same id again with another folder still
 * answers 200. After unregistering, the URL answers 404, and registering from the test thread
 * instead of the UI thread throws.
 */
package com.esri.webview.tests;

import static com.esri.webview.tests.TestApplication.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.esri.webview.IWebviewServer;

class WebviewServerTest {
	private static final String EXAMPLE = "com.esri.webview.example";

	private static HttpResponse<String> get(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void servesRegisteredPagesUntilUnregisteredAndOnlyFromTheUiThread() throws Exception {
		// Looked up on the UI thread, from the Eclipse context of the active window.
		IWebviewServer server = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getService(IEclipseContext.class).get(IWebviewServer.class));
		// The URL is built before any registration and used unchanged through every step below.
		String url = server.getUrl("http", EXAMPLE, "index.html");

		ui(() -> {
			server.registerContext(EXAMPLE, "web/dist/", "index.html");
			return null;
		});
		HttpResponse<String> page = get(url);
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("Open dialog"));

		ui(() -> {
			// Same id, another folder: the same URL still answers 200.
			server.registerContext(EXAMPLE, "OSGI-INF/", "index.html");
			return null;
		});
		assertEquals(200, get(url).statusCode());

		ui(() -> {
			server.unregisterContext(EXAMPLE);
			return null;
		});
		assertEquals(404, get(url).statusCode());

		// Called straight from the test thread, not through ui, so the UI-thread check throws.
		assertThrows(IllegalStateException.class, () -> server.registerContext(EXAMPLE, "web/dist/", "index.html"));
	}
}

/*
 * Checks the example's web dialog inside the running workbench. The first test opens it on the UI
 * thread, waits until the page shows its translated close button, clicks that button through the
 * browser and waits for the dialog to be gone. The second reads the translations under two default
 * locales and compares their keys.
 */
package com.esri.webview.tests;

import static com.esri.webview.tests.TestApplication.ui;
import static com.esri.webview.tests.TestApplication.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.esri.webview.WebDialog;
import com.esri.webview.example.ExampleDialogModule;

class WebDialogTest {

	@Test
	void dialogPageShowsTranslationsAndClosesTheWindow() throws Exception {
		ExampleDialogModule module = new ExampleDialogModule();
		// Created and opened on the UI thread through ui, which hands the dialog back to the test
		// thread.
		WebDialog dialog = ui(() -> {
			WebDialog webDialog = new WebDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), module);
			webDialog.open();
			return webDialog;
		});
		Browser browser = (Browser) module.getBrowser().getWidget();

		// The button's text appears only once the page has loaded its strings, hence the polling;
		// ?. keeps the script from failing before the element exists.
		waitFor(() -> "Close".equals(browser.evaluate("return document.getElementById('close')?.textContent")));
		ui(() -> browser.execute("document.getElementById('close').click()"));
		// JFace's getShell answers null once the window is closed.
		waitFor(() -> dialog.getShell() == null);
	}

	@Test
	void translationsComeFromTheCallersBundleInTheDefaultLocale() {
		ExampleDialogModule.ExampleDialogService service = new ExampleDialogModule.ExampleDialogService();
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.ENGLISH);
			Map<String, String> english = service.getTranslations();
			Locale.setDefault(Locale.GERMAN);
			Map<String, String> german = service.getTranslations();

			assertEquals("Close", english.get("close"));
			assertEquals("Schließen", german.get("close"));
			assertEquals(english.keySet(), german.keySet());
		} finally {
			// Restores the original default locale so later tests run under it.
			Locale.setDefault(locale);
		}
	}
}

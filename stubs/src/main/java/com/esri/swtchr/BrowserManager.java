/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package com.esri.swtchr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class BrowserManager {

	/**
	 * Hands on to SWT's own browser (WebKitGTK on Linux), which loads the page and runs its
	 * JavaScript.
	 */
	public static IBrowser create(Composite parent) {
		Browser browser = new Browser(parent, SWT.NONE);
		return new IBrowser() {
			@Override
			public void setUrl(String url) {
				browser.setUrl(url);
			}

			@Override
			public Control getWidget() {
				return browser;
			}
		};
	}
}

/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package com.esri.swtchr;

import org.eclipse.swt.widgets.Control;

/**
 * A browser widget that loads a page.
 */
public interface IBrowser {
	void setUrl(String url);

	Control getWidget();
}

/*
 * A part that can report the URL of its webview page.
 */
package com.esri.webview;

public interface IWebviewPart {
	String getUrl();
}

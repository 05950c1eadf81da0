/*
 * A dialog service that supplies translations and can close its dialog.
 */
package com.esri.webview;

public interface IDialogService extends ITranslationProvider {
	void close();
}

/*
 * Base for dialog services that close the JFace window handed to them and supply translations
 * loaded through the concrete subclass's class loader.
 */
package com.esri.webview;

import java.util.Map;

import org.eclipse.jface.window.Window;

abstract public class AbstractDialogService implements IDialogService {
	private Window window;
	private final ITranslationProvider translationProvider = new TranslationProvider(this);

	public void setWindow(Window window) {
		this.window = window;
	}
	
	@Override
	public void close() {
		// Does nothing until setWindow has supplied a window.
		if (this.window != null) {
			this.window.close();
		}
	}
	
	@Override
	public Map<String,String> getTranslations() {
		return translationProvider.getTranslations();
	}
}

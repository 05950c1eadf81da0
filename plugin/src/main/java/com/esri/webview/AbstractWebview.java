/*
 * Eclipse view base that passes focus to the module's browser widget, skipping a missing or
 * disposed one, and disposes the module before the view itself.
 */
package com.esri.webview;

import com.esri.swtchr.IBrowser;

import org.eclipse.ui.part.ViewPart;

abstract public class AbstractWebview extends ViewPart {
	protected AbstractWebClientModule module;

	@Override
	public void setFocus() {
		if (module != null) {
			IBrowser browser = module.getBrowser();
			if (browser != null && !browser.getWidget().isDisposed()) {
				browser.getWidget().setFocus();
			}
		}
	}

	@Override
	public void dispose() {
		if (module != null) {
			module.dispose();
		}
		super.dispose();
	}

}

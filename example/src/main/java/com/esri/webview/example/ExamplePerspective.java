/*
 * Builds the example perspective: no editor area, and the example view taking the whole page.
 */
package com.esri.webview.example;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Shows the example view alone.
 */
public class ExamplePerspective implements IPerspectiveFactory {
	public static final String ID = "com.esri.webview.example.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// RATIO_MAX gives the view all the room beside the hidden editor area.
		layout.addView(ExampleView.ID, IPageLayout.TOP, IPageLayout.RATIO_MAX, IPageLayout.ID_EDITOR_AREA);
	}
}

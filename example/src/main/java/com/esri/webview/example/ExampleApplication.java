/*
 * Creates the display, runs the workbench on it with the example perspective first, and answers
 * EXIT_OK when the run ends; stop ends that run from any thread.
 */
package com.esri.webview.example;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Starts the workbench with the example's perspective, and ends when its window is closed.
 */
public class ExampleApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return ExamplePerspective.ID;
				}
			});
			return EXIT_OK;
		} finally {
			// Runs even when the workbench run throws, so the display is always released.
			display.dispose();
		}
	}

	@Override
	public void stop() {
		// syncExec moves the close onto the display's thread, where workbench calls belong, and
		// the caller waits until it is done.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
	}
}

package com.esri.webview.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the workbench with an empty perspective, runs this bundle's *Test classes on a background
 * thread while the UI thread keeps dispatching, prints "N passed, M failed", then closes the
 * workbench. The exit code is 0 only when tests ran and none failed.
 */
public class TestApplication implements IApplication, IPerspectiveFactory {

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		int[] exitCode = { 1 };
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "com.esri.webview.tests.perspective";
			}

			@Override
			public void postStartup() {
				Thread runner = new Thread(() -> {
					exitCode[0] = runTests();
					display.asyncExec(() -> PlatformUI.getWorkbench().close());
				}, "Tests");
				runner.setDaemon(true);
				runner.start();
			}
		});
		display.dispose();
		return exitCode[0];
	}

	private static int runTests() {
		try {
			Bundle bundle = FrameworkUtil.getBundle(TestApplication.class);
			List<DiscoverySelector> selectors = new ArrayList<>();
			for (URL entry : Collections.list(bundle.findEntries("/", "*Test.class", true))) {
				String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.');
				selectors.add(DiscoverySelectors.selectClass(bundle.loadClass(name)));
			}
			// Engines are given here, as ServiceLoader does not find them across bundles.
			LauncherConfig config = LauncherConfig.builder().enableTestEngineAutoRegistration(false)
					.enableLauncherSessionListenerAutoRegistration(false)
					.enableLauncherDiscoveryListenerAutoRegistration(false)
					.enablePostDiscoveryFilterAutoRegistration(false)
					.enableTestExecutionListenerAutoRegistration(false).addTestEngines(new JupiterTestEngine())
					.build();
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			LauncherFactory.create(config).execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(),
					listener);
			TestExecutionSummary summary = listener.getSummary();
			summary.printFailuresTo(new PrintWriter(System.out, true), 25);
			System.out.println(summary.getTestsSucceededCount() + " passed, " + summary.getTotalFailureCount() + " failed");
			return summary.getTestsSucceededCount() > 0 && summary.getTotalFailureCount() == 0 ? 0 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}

	@Override
	public void stop() {
	}

	/**
	 * Runs the call on the UI thread and returns its result or rethrows its exception.
	 */
	static <T> T ui(Callable<T> call) throws Exception {
		List<Object> outcome = new ArrayList<>();
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				outcome.add(call.call());
			} catch (Exception e) {
				outcome.add(e);
			}
		});
		if (outcome.get(0) instanceof Exception) {
			throw (Exception) outcome.get(0);
		}
		@SuppressWarnings("unchecked")
		T result = (T) outcome.get(0);
		return result;
	}

	/**
	 * Polls the condition on the UI thread until it holds, for 15 seconds at most.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!ui(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not met in time");
			}
			Thread.sleep(100);
		}
	}
}

package com.esri.webview.example;

import org.corebounce.rcp.Log;
import org.eclipse.ui.PlatformUI;

import com.esri.webview.AbstractWebClientModule;
import com.esri.webview.ILogService;
import com.esri.webview.LogService;
import com.esri.webview.RpcConnection;
import com.esri.webview.WebDialog;

/**
 * Gives the view's page the log and a way to open the example's web dialog.
 */
public class ExampleModule extends AbstractWebClientModule {

	public interface IExampleService extends ILogService {
		/**
		 * Opens the web dialog over the workbench window.
		 */
		void openDialog();
	}

	public static class ExampleService extends LogService implements IExampleService {

		public ExampleService(Log log) {
			super(log);
		}

		@Override
		public void openDialog() {
			new WebDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new ExampleDialogModule())
					.open();
		}
	}

	@Override
	protected void registerInterface(RpcConnection rpcConnection) {
		rpcConnection.setInterface(IExampleService.class, new ExampleService(Log.get(this)));
	}
}

/*
 * A webview module that passes its dialog window to a service and registers that service on the
 * RPC connection under the given interface, whose public methods become callable from JavaScript.
 */
package com.esri.webview;

import org.eclipse.jface.window.Window;

abstract public class AbstractDialogWebModule<T extends AbstractDialogService> extends AbstractWebClientModule {
	private final Class<? super T> serviceInterfaceClass;
	private final T service;

	public AbstractDialogWebModule(Class<? super T> serviceInterfaceClass, T service) {
		this.serviceInterfaceClass = serviceInterfaceClass;
		this.service = service;
	}

	protected void setWindow(Window window) {
		service.setWindow(window);
	}

	@Override
	protected void registerInterface(RpcConnection rpcConnection) {
		rpcConnection.setInterface(serviceInterfaceClass, service);
	}
	
}

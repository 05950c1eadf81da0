package com.esri.webview.example;

import com.esri.webview.AbstractDialogService;
import com.esri.webview.AbstractDialogWebModule;
import com.esri.webview.IDialogService;

/**
 * Shows dialog.html, whose page reads its strings from this bundle's I18N files and closes the
 * dialog.
 */
public class ExampleDialogModule extends AbstractDialogWebModule<ExampleDialogModule.ExampleDialogService> {

	public interface IExampleDialogService extends IDialogService {
	}

	public static class ExampleDialogService extends AbstractDialogService implements IExampleDialogService {
	}

	public ExampleDialogModule() {
		super(IExampleDialogService.class, new ExampleDialogService());
	}

	@Override
	protected String getStartPage() {
		return "dialog.html";
	}
}

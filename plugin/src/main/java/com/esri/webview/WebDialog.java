/*
 * Shows a web module in a modal, resizable JFace window that opens at 800 by 800 and is centered
 * over its parent shell. The constructor attaches the module and hands it a back-reference to this
 * window, and the module builds its control into the filled content area when the window creates
 * its contents.
 */
package com.esri.webview;

import org.corebounce.swt.ImageRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class WebDialog extends Window {

	private AbstractDialogWebModule<?> webModule;

	private final static int DEFAULT_WIDTH = 800;
	private final static int DEFAULT_HEIGHT = 800;

	public WebDialog(Shell shell, AbstractDialogWebModule<?> webModule) {
		super(shell);
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open, and MIN, MAX and RESIZE give it normal window controls.
		setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		setWebModule(webModule);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setImage(ImageRegistry.getPluginImage(Activator.ID, "icons/white.png"));
	}

	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new FillLayout(SWT.HORIZONTAL));
		if (webModule != null) {
			webModule.createControl(parent);
		}
		return parent;
	}

	public void setWebModule(AbstractDialogWebModule<?> webModule) {
		this.webModule = webModule;
		webModule.setWindow(this);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Rectangle parentBounds = getParentShell().getBounds();
		Point size = getInitialSize();
		// The position comes from getInitialSize, not the passed size. For example, a parent at
		// x=100 that is 1200 wide gives x = 100 + (1200 - 800) / 2 = 300. A parent narrower than
		// 800 gives a negative offset, so the dialog overhangs to the left.
		int x = parentBounds.x + (parentBounds.width - size.x) / 2;
		int y = parentBounds.y + (parentBounds.height - size.y) / 2;
		return new Point(x, y);
	}
}

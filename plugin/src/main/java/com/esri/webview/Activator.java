package com.esri.webview;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String ID = IDUtilities.id(Activator.class);

	// The shared instance
	private static Activator plugin;

	public Log log = Log.get(this);

	public Activator() {
		setPlugin(this);
	}

	private static void setPlugin(Activator p) {
		plugin = p;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// A call made before the framework constructs the plug-in creates a fallback instance. The
		// framework's own constructor later replaces it as the shared one.
		if (plugin == null) {
			System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}
		return plugin;
	}

}

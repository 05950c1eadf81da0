/*
 * Stand-in for the maker's library of the same name, which can't be had here: written from the
 * calls that com.esri.webview makes, with only those members.
 */
package org.corebounce.swt;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;

public class ImageRegistry {

	/**
	 * The image at path in the plugin's bundle. JFace loads it on first use and keeps it in its
	 * image registry.
	 */
	public static Image getPluginImage(String pluginId, String path) {
		org.eclipse.jface.resource.ImageRegistry registry = JFaceResources.getImageRegistry();
		String key = pluginId + "/" + path;
		if (registry.getDescriptor(key) == null) {
			registry.put(key, ImageDescriptor.createFromURL(Platform.getBundle(pluginId).getEntry(path)));
		}
		return registry.get(key);
	}
}

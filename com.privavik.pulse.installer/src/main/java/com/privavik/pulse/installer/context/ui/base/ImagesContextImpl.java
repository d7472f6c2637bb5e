/*
 * Loads configured images once and caches them, so repeated requests share one Image. Originals
 * are read as streams from the framework's configuration context and built on the default display.
 * Scaled copies are made from the original's image data on the same device and cached beside it.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ImagesContextImpl extends TypedContext implements IImagesContext {

	private final Map<String, Image> images = new HashMap<String, Image>();

	public synchronized Image get(ImageKey key, int width, int height) {
		String name = key.getName() + "@" + width + "x" + height;
		Image image = images.get(name);
		if (image == null) {
			Image original = get(key);
			if (original == null) {
				return null;
			}
			image = new Image(original.getDevice(), original.getImageData().scaledTo(width, height));
			images.put(name, image);
		}
		return image;
	}

	public synchronized Image get(ImageKey key) {
		Image image = images.get(key.getName());
		if (image == null) {
			NamedInputStream in = InstallerContextProvider.frameworkContext(contexts, IConfigurationContext.class).get(key);
			if (in == null) {
				return null;
			}
			try {
				image = new Image(Display.getDefault(), in);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// the image is read
				}
			}
			images.put(key.getName(), image);
		}
		return image;
	}
}

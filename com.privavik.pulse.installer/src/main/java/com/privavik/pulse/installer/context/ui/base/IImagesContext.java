package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.swt.graphics.Image;

/**
 * The configured images, loaded once for the display.
 */
public interface IImagesContext extends ITypedContext {

	/**
	 * The image of the key, or null if none is configured.
	 */
	Image get(ImageKey key);

	/**
	 * The image of the key scaled to the size, or null if none is configured.
	 */
	Image get(ImageKey key, int width, int height);
}

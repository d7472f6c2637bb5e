/*
 * Serves the installer window's title, icons, indent and background from ShellBrandingKeys. Text
 * and numbers come from the framework configuration context, and images come from the framework
 * images context, which caches them. Once an alternate background is set, getBackgroundImage
 * returns it in place of the original.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class ShellBrandingContextImpl extends TypedContext implements IShellBrandingContext {

	/**
	 * Guarded by this object's lock; while it is null, getBackgroundImage falls back to the
	 * original.
	 */
	private Image alternate;

	private Image image(ImageKey key) {
		return InstallerContextProvider.frameworkContext(contexts, IImagesContext.class).get(key);
	}

	public String getInstallerTitle() {
		return InstallerContextProvider.frameworkContext(contexts, IConfigurationContext.class).get(ShellBrandingKeys.TITLE);
	}

	public Image getWindowIcon16() {
		return image(ShellBrandingKeys.ICON_16);
	}

	public Image getWindowIcon32() {
		return image(ShellBrandingKeys.ICON_32);
	}

	public Image getWindowIcon64() {
		return image(ShellBrandingKeys.ICON_64);
	}

	public Image getWindowIcon128() {
		return image(ShellBrandingKeys.ICON_128);
	}

	public Image getOriginalBackgroundImage() {
		return image(ShellBrandingKeys.BACKGROUND);
	}

	public synchronized Image getAlternateBackgroundImage() {
		return alternate;
	}

	public synchronized void setAlternateBackgroundImages(Image image) {
		this.alternate = image;
	}

	/**
	 * The configured indent, 8 pixels without one.
	 */
	public int getTitleIndent() {
		Integer indent = InstallerContextProvider.frameworkContext(contexts, IConfigurationContext.class).get(ShellBrandingKeys.TITLE_INDENT);
		return indent == null ? 8 : indent.intValue();
	}

	/**
	 * Measures the original background, not the alternate, so the result stays the same after a
	 * fitted copy is set.
	 */
	public Rectangle getBackgroundBounds() {
		Image background = getOriginalBackgroundImage();
		return background == null ? null : background.getBounds();
	}

	@Override
	public Image getBackgroundImage() {
		// Prefers the fitted copy when one was set, else the configured original, which may be
		// null.
		Image image = getAlternateBackgroundImage();
		return image != null ? image : getOriginalBackgroundImage();
	}
}

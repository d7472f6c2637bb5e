package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The branding of the installer window (ShellBrandingKeys).
 */
public interface IShellBrandingContext extends ITypedContext, ITransBrandingProvider {

	String getInstallerTitle();

	Image getWindowIcon16();

	Image getWindowIcon32();

	Image getWindowIcon64();

	Image getWindowIcon128();

	Image getOriginalBackgroundImage();

	/**
	 * The background made to fit the current window size, if any.
	 */
	Image getAlternateBackgroundImage();

	void setAlternateBackgroundImages(Image image);

	/**
	 * Space in pixels between a page's title and its body.
	 */
	int getTitleIndent();

	/**
	 * The size of the original background, or null without one.
	 */
	Rectangle getBackgroundBounds();
}

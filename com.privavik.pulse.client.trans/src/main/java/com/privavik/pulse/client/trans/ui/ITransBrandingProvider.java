package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

/**
 * Branding handed to the trans widgets. Its background image becomes the background of a shell
 * set up with TransCompatibility.setBrandingParenting; the common indent places group titles.
 */
public interface ITransBrandingProvider {
	public default Image getBackgroundImage() {
		return null;
	}

	public default int getCommonIndent() {
		return 2;
	}
}

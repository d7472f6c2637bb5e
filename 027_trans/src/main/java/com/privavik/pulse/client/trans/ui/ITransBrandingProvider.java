package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

/**
 * Look of the trans widgets: the background image of their shell and the indent of titles.
 */
public interface ITransBrandingProvider {
	public Image getBackgroundImage();

	public int getCommonIndent();
}

package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

/**
 * Action shown in the header of a group; run gets the display position of the click.
 */
public interface ITransAction {
	public Image getImage();

	public String getText();

	public boolean isEnabled();

	public void run(int x, int y);
}

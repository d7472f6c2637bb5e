package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

public interface ITransToDoItem {
	/**
	 * Shows the item, or updates it when shown. onClick runs when the item is double-clicked;
	 * progress is a percentage, or -1 for none.
	 */
	public void show(Image image, String title, String subtitle, String tooltip, int progress, Runnable onClick);

	public void hide();
}

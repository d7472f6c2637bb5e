package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

public interface ITransToDoItem {
	/**
	 * Shows the item, or updates it when shown. onClick runs when the item is double-clicked;
	 * count is shown beside the subtitle, -1 for none.
	 */
	public void show(Image image, String title, String subtitle, String tooltip, int count, Runnable onClick);

	public void hide();

	/** Whether the item's row is selected in the notifications table. */
	public boolean isSelected();
}

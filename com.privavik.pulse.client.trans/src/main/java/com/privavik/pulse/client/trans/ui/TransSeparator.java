package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;

/**
 * Line between the actions of a group header.
 */
public class TransSeparator implements ITransAction {
	public Image getImage() {
		return null;
	}

	public String getText() {
		return null;
	}

	public boolean isEnabled() {
		return false;
	}

	public void run(int x, int y) {
	}
}

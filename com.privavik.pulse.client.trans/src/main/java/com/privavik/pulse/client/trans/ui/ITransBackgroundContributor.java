package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Color;

/**
 * Control whose background the widgets laid on it take over.
 */
public interface ITransBackgroundContributor {
	public Color getBackground();
}

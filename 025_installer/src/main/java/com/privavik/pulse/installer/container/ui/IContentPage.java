package com.privavik.pulse.installer.container.ui;

import com.privavik.pulse.installer.module.SequenceResult;

/**
 * A page a module shows in a graphical container.
 */
public interface IContentPage {

	boolean canGoBack();

	boolean isComplete();

	SequenceResult goForward();

	SequenceResult goBackward();
}

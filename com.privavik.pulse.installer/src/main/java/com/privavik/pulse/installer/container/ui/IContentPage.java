package com.privavik.pulse.installer.container.ui;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page a module shows in a graphical container; the container's buttons move through it.
 */
public interface IContentPage {

	/**
	 * Called by the container before createContents: the contexts of the module showing the page.
	 */
	void init(IScopedContextProvider contextProvider, IGUIContainer container);

	Control createContents(Composite parent);

	boolean canGoBack();

	boolean isComplete();

	boolean canCancel();

	/**
	 * The result of pressing Next, or null to stay on the page.
	 */
	SequenceResult goForward();

	SequenceResult goBackward();

	/**
	 * Label of the Next button, or null for the container's own.
	 */
	String getForwardText();

	String getCancelText();
}

package com.privavik.pulse.installer.container.ui;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.swt.widgets.Shell;

/**
 * A window that shows the pages of the running modules, with Back, Next and Cancel.
 */
public interface IGUIContainer extends IContainer {

	/**
	 * Shows the page of the current module; may be called from any thread.
	 */
	void showPage(IContentPage page);

	/**
	 * Waits until the user leaves the shown page and returns where to go (BREAK on cancel).
	 */
	SequenceResult waitForModule();

	/**
	 * Enables the buttons as the shown page allows.
	 */
	void updateButtons();

	/**
	 * Ends the shown page as if the user cancelled and confirmed it.
	 */
	void cancel();

	/**
	 * As if the user pressed Next.
	 */
	void goForward();

	Shell getShell();

	/**
	 * True for a container made by startBranch.
	 */
	boolean isBranched();
}

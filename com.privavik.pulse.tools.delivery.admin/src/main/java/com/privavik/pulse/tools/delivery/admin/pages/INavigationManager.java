package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;

/**
 * Moves the console between its master nodes and their details pages.
 */
public interface INavigationManager {

	/**
	 * Selects the node of the given class that can reveal the target and reveals the target
	 * in its page.
	 */
	void selectAndReveal(Class<? extends AbstractMasterNode> nodeClass, Object target);

	/**
	 * Shows the page of a node that is not in the navigation list.
	 */
	ConsoleDetailsPage showNonVisibleNode(AbstractMasterNode node);

	ConsoleDetailsPage showDetailsPage(AbstractMasterNode node, boolean reveal, ConsoleDetailsPage page);

	void showDashboardPage();

	void addNodeChangeListener(INodeChangeListener listener);
}

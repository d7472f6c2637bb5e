package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;

/**
 * Told when the console shows the page of another master node.
 */
public interface INodeChangeListener {

	void nodeChanged(AbstractMasterNode node);
}

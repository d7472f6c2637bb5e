package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;

import org.eclipse.swt.widgets.Control;

/**
 * A section of a details page; the page passes it the master node it shows.
 */
public interface IDetailsSection {

	void setMasterNode(AbstractMasterNode node);

	Control getControl();
}

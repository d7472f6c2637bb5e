/*
 * Model decorator that, when initialized with a model object and its parent, asks the
 * MasterNodeFactory singleton for a matching tree node and keeps it for later retrieval.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;

public class MasterDecorator implements IModelDecorator {

	private AbstractMasterNode masterNode;

	@Override
	public void initialize(final ModelObject modelObject, Object parent) {
	  // Stays null for model objects the factory does not map to a node.
	  masterNode = MasterNodeFactory.getInstance().newMasterNode(modelObject, parent);
	}

	
  public AbstractMasterNode getMasterNode() {
		return masterNode;
	}

  public void setMasterNode(AbstractMasterNode masterNode) {
    this.masterNode = masterNode;
  }
	@Override
	public void modelReloaded() {

	}

}

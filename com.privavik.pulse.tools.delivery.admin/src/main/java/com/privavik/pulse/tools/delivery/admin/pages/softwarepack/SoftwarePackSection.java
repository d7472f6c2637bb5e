/*
 * Section that takes a master node and forwards its model to whichever of two typed setters
 * matches the node's kind, so subclasses only handle packs and families.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackFamilyNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;

public abstract class SoftwarePackSection implements IDetailsSection {

	/**
	 * Final, so every subclass receives models only through the two setters. A null node, or a
	 * node of any other kind, is ignored. The two checks are separate ifs, so a node matching both
	 * types would reach both setters.
	 */
	@Override
	public final void setMasterNode(AbstractMasterNode node) {
		if (node instanceof SoftwarePackNode) {
			setSoftwarePack((SoftwarePack) ((SoftwarePackNode)node).getModelObject());
		}
		if (node instanceof SoftwarePackFamilyNode) {
			setSoftwarePackFamily((SoftwarePackFamily)((SoftwarePackFamilyNode)node).getModelObject());
		}
	}
	
	protected abstract void setSoftwarePack(SoftwarePack pack);
	protected abstract void setSoftwarePackFamily(SoftwarePackFamily pack);
}

/*
 * Singleton that maps model objects to tree nodes: a SoftwarePack and a SoftwarePackFamily each
 * get their own node type, and anything else yields null.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

public class MasterNodeFactory {

	private static MasterNodeFactory factory = new MasterNodeFactory();

	public static MasterNodeFactory getInstance() {
		return factory;
	}

	private MasterNodeFactory() {
	}

	/**
	 * Set by initialize and handed to every node created afterwards; nodes created before
	 * initialize receive a null dashboard.
	 */
	private IAdminDashboard dashboard;

	public void initialize(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	/**
	 * The parent must be an AbstractMasterNode or null, or the cast throws ClassCastException.
	 */
	public AbstractMasterNode newMasterNode(final ModelObject modelObject, Object parent) {
		if(modelObject instanceof SoftwarePack) {
		  return new SoftwarePackNode ((AbstractMasterNode) parent, dashboard, (SoftwarePack) modelObject);
		} else if(modelObject instanceof SoftwarePackFamily) {
		  return new SoftwarePackFamilyNode ((AbstractMasterNode) parent, dashboard, (SoftwarePackFamily) modelObject);
		}
		return null;
	}
}

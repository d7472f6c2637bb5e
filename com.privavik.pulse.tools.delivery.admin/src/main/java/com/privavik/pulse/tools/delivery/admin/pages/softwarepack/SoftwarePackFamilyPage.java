/*
 * Child page in a family details stack that shows one SoftwarePackFamily, while subclasses decide
 * how open listeners attach. Each new master node refreshes the page image, title and message. The
 * title is the family node's label, or a configured default when no node is set.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackFamilyNode;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.swt.widgets.Composite;

public abstract class SoftwarePackFamilyPage extends
		StackChildDetailsPage<SoftwarePackFamily> implements IShowGetPacks {

	public SoftwarePackFamilyPage(Composite parent, IAdminDashboard dashboard, SoftwarePackFamilyDetailsPage parentPage) {
		super("softwarepackpage", parent, dashboard, parentPage);
	}
	
	public abstract void addOpenListener(IOpenListener listener);
	
	/**
	 * The refreshes follow super.setMasterNode so the getters read the new node; a non-family node
	 * would fail the cast in getPageTitle.
	 */
	@Override
	public void setMasterNode(AbstractMasterNode node) {
		super.setMasterNode(node);
		updatePageImage();
		updatePageTitle();
		updatePageMessage();
	}

	@Override
	public String getPageTitle() {
		if (masterNode == null) {
			return getConfiguration().get(
					SoftwarePackDetailsKeys.SOFTWARE_PACK_PAGE_DEFAULT_TITLE);
		}
		return ((SoftwarePackFamilyNode) masterNode).getLabel();
	}
}

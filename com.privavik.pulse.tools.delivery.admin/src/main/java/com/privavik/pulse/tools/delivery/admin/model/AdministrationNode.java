/*
 * Top-level administration node that creates its users, support, groups and system children in
 * that order, and has no details page of its own. The support child is dropped from the list when
 * the current root denies group administrators the manage-user-assistance permission.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.system.AdministrationKeys;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * The main administration node
 */
public class AdministrationNode extends AbstractMasterNode implements IIdentifiedMasterNode {

	private SupportNode supportNode;
	
	public AdministrationNode(IAdminDashboard dashboard) {
		super(null, dashboard);
		children.add(new UsersNode(this, dashboard));
		supportNode = new SupportNode(this, dashboard);
		children.add(supportNode);
		children.add(new GroupsNode(this, dashboard));
		children.add(new SystemNode(this, dashboard));
	}
	
	@Override
	public String getLabel() {
		return dashboard.getConfiguration().get(AdministrationKeys.NODE_LABEL);
	}

	@Override
	public List<AbstractMasterNode> getChildren() {
		// Removal changes the shared children list itself, so once the support node is gone, later
		// calls do not bring it back even if the permission changes.
		if (supportNode != null && hasSupportBundleDisabled()) {
			children.remove(supportNode);
		}
		return super.getChildren();
	}
	
	/**
	 * A missing root, a system admin user or absent permission settings all keep the node; only an
	 * explicit denial removes it.
	 */
	private boolean hasSupportBundleDisabled() {
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		if (root==null) {
			return false;
		}
		if (root.isSystemAdmin()) {
			return false;
		}
		if (root.getSystemWideSettings() == null || root.getSystemWideSettings().getGroupAdminPermisssions() == null) {
			return false;
		}
		if (!root.getSystemWideSettings().getGroupAdminPermisssions().hasManageUserAssistance()) {
			return true;
		}
		return false;
	}
	
	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return null;
	}

	@Override
	public String getNodeId() {
		return "administration";
	}

}

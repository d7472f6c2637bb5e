/*
 * Access rules for the delivery package pages, gated by the import-third-party-library group-admin
 * permission. Only the add, remove and duplicate actions of PackagesSection go through the
 * inherited permission check; every other action stays enabled. Display and edit pass without
 * checks when there is no console root or the user is a system administrator. Otherwise,
 * DeliveryPackage objects are judged by DeliveryPackageAccessControlUtil.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesSection;

public class SystemWideDeliveryPackageAccessControl extends
		SystemWideAccessControl {

	protected boolean isSystemWideEnabled() {
		GroupAdminPermissions permissions = getGroupAdminPermissions();
		// Missing settings count as permission granted.
		if (permissions == null) {
			return true;
		}
		return permissions.hasImportThirdPartyLibrary();
	}

	public boolean isEnabled(ITransAction action) {
		if (action instanceof PackagesSection.AddAction) {
			return super.isEnabled(action);
		}
		if (action instanceof PackagesSection.RemoveAction) {
			return super.isEnabled(action);
		}
		if (action instanceof PackagesSection.DuplicateAction) {
			return super.isEnabled(action);
		}
		return true;
	}

	public boolean canDisplay(Object object) {
		
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		if (root == null) {
			return true;
		}
		if (root.isSystemAdmin()) {
			return true;
		}
		if (object instanceof VersionedModelObject) {
			VersionedModelObject versioned = (VersionedModelObject) object;
			return canAccessDeliveryPackage(versioned);
		}
		// Objects that are not versioned stay displayable here, while canEdit below refuses them.
		return true;
		
	}

	private boolean canAccessDeliveryPackage(VersionedModelObject versioned) {
		if (versioned instanceof DeliveryPackage) {
			return DeliveryPackageAccessControlUtil.canAccessDeliveryPackage((DeliveryPackage) versioned);
		}
		return true;
	}

	public boolean canEdit(Object object) {
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		if (root == null) {
			return true;
		}
		if (root.isSystemAdmin()) {
			return true;
		}
		if (object instanceof VersionedModelObject) {
			VersionedModelObject versioned = (VersionedModelObject) object;
			if (versioned instanceof DeliveryPackage) {
				return canAccessDeliveryPackage(versioned);
			}
		}
		// Non-administrators are refused edit for anything that is not a DeliveryPackage,
		// including null.
		return false;
	}

}

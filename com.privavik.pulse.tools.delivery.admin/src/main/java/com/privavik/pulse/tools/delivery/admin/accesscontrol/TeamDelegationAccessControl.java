/*
 * Access rules for team delegation, gated by the create-secondary-package group-admin permission.
 * The make-principal, change-policy and make-standalone actions of
 * PrincipalDeliveryPackagesSection are hidden and disabled for anyone who is not a system
 * administrator, even when the permission is granted. All other actions follow hasPermissions.
 * Display and edit follow the delivery package page rules: no root or an administrator passes, and
 * packages are checked by DeliveryPackageAccessControlUtil.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.delegation.PrincipalDeliveryPackagesSection;

/**
 * Access control providers, Team Delegation.
 *
 */
public class TeamDelegationAccessControl extends SystemWideAccessControl {

	protected boolean isSystemWideEnabled() {
		GroupAdminPermissions permissions = getGroupAdminPermissions();
		if (permissions == null) {
			return true;
		}
		return permissions.hasCreateSecondaryPackage();
	}

	public boolean isVisible(ITransAction action) {
		// Example: a group admin who holds the permission still gets false for
		// MakePrincipalAction, because the first clause short-circuits. The same admin gets true
		// for any other delegation action through hasPermissions.
		if (!isSystemAdmin()
				&& (action instanceof PrincipalDeliveryPackagesSection.MakePrincipalAction
				|| action instanceof PrincipalDeliveryPackagesSection.ChangePolicyAction
				|| action instanceof PrincipalDeliveryPackagesSection.MakeStandaloneAction)) {
			return false;
		} else {
			return hasPermissions();
		}
	}

	public boolean isEnabled(ITransAction action) {
		if (!isSystemAdmin()
				&& (action instanceof PrincipalDeliveryPackagesSection.MakePrincipalAction
				|| action instanceof PrincipalDeliveryPackagesSection.ChangePolicyAction
				|| action instanceof PrincipalDeliveryPackagesSection.MakeStandaloneAction)) {
			return false;
		} else {
			return hasPermissions();
		}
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
		// Non-administrators can edit only DeliveryPackage instances; other objects stay read-only
		// even when they are displayable.
		return false;
	}

}

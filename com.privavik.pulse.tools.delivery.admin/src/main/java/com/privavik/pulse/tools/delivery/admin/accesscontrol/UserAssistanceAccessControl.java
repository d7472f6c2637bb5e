/*
 * Access rules for user assistance, gated by the manage-user-assistance group-admin permission.
 * For non-administrators, support bundle metadata is displayable and editable only when it names a
 * package ID and the package found for that ID under the ALL filter passes
 * DeliveryPackageAccessControlUtil. Bundles without a package ID are both hidden and locked.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;

public class UserAssistanceAccessControl extends SystemWideAccessControl {
		
		protected boolean isSystemWideEnabled() {
			GroupAdminPermissions permissions = getGroupAdminPermissions();
			if (permissions == null) {
				return true;
			}
			return permissions.hasManageUserAssistance();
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
				if (versioned instanceof DeliverySupportBundleMetadata) {
					DeliverySupportBundleMetadata data = (DeliverySupportBundleMetadata) versioned;
					// A bundle that is not tied to any package is refused rather than checked.
					if (data.getPackageId() == null) {
						return false;
					}
					return DeliveryPackageAccessControlUtil.canAccessDeliveryPackage(AdminConsoleRoot.getRoot().getPackageByID(data.getPackageId(), AdminConsoleRoot.VersionedModelObjectFilter.ALL));
				}
			}
			// Other objects are displayable without the permission check, while canEdit below
			// refuses them.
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
				if (versioned instanceof DeliverySupportBundleMetadata) {
					DeliverySupportBundleMetadata data = (DeliverySupportBundleMetadata) versioned;
					if (data.getPackageId() == null) {
						return false;
					}
					// Applies the same package rule as canDisplay, so a non-administrator can edit
					// exactly the bundles they can see.
					return DeliveryPackageAccessControlUtil.canAccessDeliveryPackage(AdminConsoleRoot.getRoot().getPackageByID(data.getPackageId(), AdminConsoleRoot.VersionedModelObjectFilter.ALL));
				}
			}
			return false;
		}

	
}

/*
 * Lets full-rights users edit any value. For other users, only a DeliveryGroupUser whose id equals
 * the logged-in user's id is non-editable, so they cannot edit their own entry.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.EnabledAccessControl;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;

public class DeliveryGroupUsersAccessControl extends EnabledAccessControl {

	private boolean hasFullRights() {
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		if (root == null)
			return true;
		return root.isSystemAdmin();
	}

	public boolean canEdit(Object value) {
		if (hasFullRights())
			return true;
		if (value instanceof DeliveryGroupUser
				&& ((DeliveryGroupUser) value).getId().equals(
						AdminConsoleRoot.getRoot().getUserId()))
			return false;
		return true;
	}

}

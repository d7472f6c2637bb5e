package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;

/**
 * Access control for the system users page
 *
 */
public class SystemUsersAccessControl extends DeliveryGroupBasedAccessControl {

	/**
	 * With external admin permissions, edit, add and remove are blocked for everyone, full rights
	 * included.
	 */
	public boolean isEnabled(ITransAction action) {
		// No root means no user is logged in, which counts as full rights, as in the base class.
		if (AdminConsoleRoot.getRoot() == null) {
			return true;
		}
		ServerRuntime runtime = AdminConsoleRoot.getRoot().getServerRuntime();
		if (runtime.hasExternalUserLogin()) {
			// external user login is active
			if (runtime.hasExternalAdministratorPermissions()) {
					// we have administrative permissions in the external login
					// cannot allow any modifications
					if (action instanceof IUserEditAction
							|| action instanceof IUserRemovalAction
							|| action instanceof IUserAdditionAction) {
						return false;
					}
					return true;
			} else {
				// no external login permissions, cannot allow adding/removing users
				if (action instanceof IUserRemovalAction
						|| action instanceof IUserAdditionAction) {
					// This holds regardless of full rights.
					return false;
				}
				
				// editing users requires full rights
				if (action instanceof IUserEditAction
						&& !hasFullRights()) {
					return false;
				}
			}
		}
		// Reached without external login, or with external login but no admin permissions; then
		// only removal needs full rights.
		if (hasFullRights()) {
			return true;
		}
		if (action instanceof IUserRemovalAction) {
			return false;
		}
		return true;
	}
	
	public boolean canEdit(Object object) {
		// Null is never editable, even with full rights.
		if (object == null) {
			return false;
		}
		if (hasFullRights()) {
			return true;
		}
		// Without full rights, only ResolvedUser objects that are not system admins can be edited.
		if (!(object instanceof ResolvedUser)) {
			return false;
		}
		ResolvedUser user = (ResolvedUser) object;
		return !user.isSystemAdmin();
	}
}

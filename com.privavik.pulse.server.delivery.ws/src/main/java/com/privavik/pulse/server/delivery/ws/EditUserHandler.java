package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserResponse;
import com.privavik.pulse.common.delivery.ws.user.EditUserResponse.EditUserError;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers users/edit: sets the name, the system-admin flag and, when one is sent (the console
 * sends a blank one to keep it), the password of a user of the UserStore. The administrator of
 * server.conf stays a system admin (LAST_ADMIN) and keeps the password of server.conf.
 */
class EditUserHandler implements IWebServiceHandler<EditUserRequest> {

	public IDeliveryWebServiceResponse handle(EditUserRequest request, Map<String, byte[]> streams) throws Exception {
		EditUserResponse response = new EditUserResponse();
		String id = request.getUsername();
		boolean newPassword = request.getPassword() != null && request.getPassword().trim().length() > 0;
		if (id.equals(AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig()))) {
			if (!request.isSystemAdmin())
				return MetaAreaObjects.error(response, EditUserError.LAST_ADMIN.code(), id + " is the administrator set in server.conf"); //$NON-NLS-1$
			if (newPassword)
				return MetaAreaObjects.error(response, EditUserError.UNKNOWN.code(),
						"The password of " + id + " is set in server.conf (" + AdminLoginHandler.ADMIN_PASSWORD + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (!UserStore.isAvailable() || !UserStore.update(id, user -> {
			user.setName(request.getName());
			user.setSystemAdmin(request.isSystemAdmin());
			if (newPassword)
				user.setPassword(request.getPassword());
		})) {
			return MetaAreaObjects.error(response, EditUserError.UNKNOWN.code(), "No user " + id + " on this server"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}

package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserResponse;
import com.privavik.pulse.common.delivery.ws.user.EditUserResponse.EditUserError;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Answers users/edit. The server's only user is the administrator of server.conf, which only the
 * file changes: taking its system-admin flag is LAST_ADMIN, anything else UNKNOWN with the reason.
 */
class EditUserHandler implements IWebServiceHandler<EditUserRequest> {

	public IDeliveryWebServiceResponse handle(EditUserRequest request, Map<String, byte[]> streams) throws Exception {
		EditUserResponse response = new EditUserResponse();
		if (request.getUsername().equals(AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig())) && !request.isSystemAdmin())
			response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, EditUserError.LAST_ADMIN.code(),
					request.getUsername() + " is the only administrator", null)); //$NON-NLS-1$
		else
			response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, EditUserError.UNKNOWN.code(),
					"The administrator is set in server.conf (" + AdminLoginHandler.ADMIN_USER + ", " + AdminLoginHandler.ADMIN_PASSWORD //$NON-NLS-1$ //$NON-NLS-2$
							+ "); this server keeps no other users", null)); //$NON-NLS-1$
		return response;
	}
}

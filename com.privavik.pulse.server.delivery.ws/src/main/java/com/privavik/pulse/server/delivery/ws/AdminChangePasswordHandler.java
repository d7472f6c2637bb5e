package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordRequest;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordResponse;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers users/password: sets the password (the hash that the console sends) of a user of the
 * UserStore. The password of the administrator of server.conf is changed in that file only.
 */
class AdminChangePasswordHandler implements IWebServiceHandler<AdminChangePasswordRequest> {

	public IDeliveryWebServiceResponse handle(AdminChangePasswordRequest request, Map<String, byte[]> streams) throws Exception {
		AdminChangePasswordResponse response = new AdminChangePasswordResponse();
		String id = request.getUsername() == null ? "" : request.getUsername().toLowerCase(); //$NON-NLS-1$
		if (request.getPassword() == null || request.getPassword().trim().length() == 0)
			response.setStatus(ServerDataFiles.error(-1, "No password was sent")); //$NON-NLS-1$
		else if (id.equals(AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig())))
			response.setStatus(ServerDataFiles.error(-1, "The password of " + id + " is set in server.conf (" + AdminLoginHandler.ADMIN_PASSWORD + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		else if (!UserStore.isAvailable() || !UserStore.update(id, user -> user.setPassword(request.getPassword())))
			response.setStatus(ServerDataFiles.error(-1, "No user " + id + " on this server")); //$NON-NLS-1$ //$NON-NLS-2$
		else
			response.setStatus(Status.OK_STATUS);
		return response;
	}
}

package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserResponse;
import com.privavik.pulse.common.delivery.ws.user.CreateUserResponse.CreateAdminError;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Answers users/create. The server keeps no users besides the administrator of server.conf, so it
 * refuses: IN_USE for that administrator's id, else UNKNOWN with the reason.
 */
class CreateUserHandler implements IWebServiceHandler<CreateUserRequest> {

	public IDeliveryWebServiceResponse handle(CreateUserRequest request, Map<String, byte[]> streams) throws Exception {
		CreateUserResponse response = new CreateUserResponse();
		if (request.getUsername().equals(AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig())))
			response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, CreateAdminError.IN_USE.code(),
					"The ID " + request.getUsername() + " is already in use", null)); //$NON-NLS-1$ //$NON-NLS-2$
		else
			response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, CreateAdminError.UNKNOWN.code(),
					"This server keeps no users besides the administrator set in server.conf (" + AdminLoginHandler.ADMIN_USER + ")", null)); //$NON-NLS-1$ //$NON-NLS-2$
		return response;
	}
}

package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserResponse;
import com.privavik.pulse.common.delivery.ws.user.CreateUserResponse.CreateAdminError;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers users/create: the user goes into the UserStore. An id that the administrator of
 * server.conf or a stored user has is IN_USE; without the database the server keeps no users
 * (UNKNOWN, with the reason).
 */
class CreateUserHandler implements IWebServiceHandler<CreateUserRequest> {

	public IDeliveryWebServiceResponse handle(CreateUserRequest request, Map<String, byte[]> streams) throws Exception {
		CreateUserResponse response = new CreateUserResponse();
		String id = request.getUsername();
		if (!UserStore.isAvailable())
			response.setStatus(ServerDataFiles.error(CreateAdminError.UNKNOWN.code(),
					"Without its database this server keeps no users besides the administrator set in server.conf (" + AdminLoginHandler.ADMIN_USER + ")")); //$NON-NLS-1$ //$NON-NLS-2$
		else if (id == null)
			response.setStatus(ServerDataFiles.error(CreateAdminError.UNKNOWN.code(), "No user ID was given")); //$NON-NLS-1$
		else if (id.equals(AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig())) || UserStore.find(id) != null)
			response.setStatus(ServerDataFiles.error(CreateAdminError.IN_USE.code(), "The ID " + id + " is already in use")); //$NON-NLS-1$ //$NON-NLS-2$
		else {
			UserStore.create(id, request.getName(), request.getPassword(), request.isSystemAdmin());
			response.setStatus(Status.OK_STATUS);
		}
		return response;
	}
}

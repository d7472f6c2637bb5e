package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse.DeleteAdminError;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers users/delete: removes a user of the UserStore. The administrator of server.conf stays
 * (LAST_ADMIN); an id that no user has is UNKNOWN.
 */
class DeleteUserHandler implements IWebServiceHandler<DeleteUserRequest> {

	public IDeliveryWebServiceResponse handle(DeleteUserRequest request, Map<String, byte[]> streams) throws Exception {
		DeleteUserResponse response = new DeleteUserResponse();
		String id = request.getUsername();
		if (id.equals(AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig())))
			response.setStatus(ServerDataFiles.error(DeleteAdminError.LAST_ADMIN.code(), id + " is the administrator set in server.conf")); //$NON-NLS-1$
		else if (!UserStore.isAvailable() || !UserStore.delete(id))
			response.setStatus(ServerDataFiles.error(DeleteAdminError.UNKNOWN.code(), "No user " + id + " on this server")); //$NON-NLS-1$ //$NON-NLS-2$
		else
			response.setStatus(Status.OK_STATUS);
		return response;
	}
}

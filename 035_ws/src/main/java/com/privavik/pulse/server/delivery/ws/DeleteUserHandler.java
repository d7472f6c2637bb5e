package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse.DeleteAdminError;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Answers users/delete. The server's only user is the administrator of server.conf: deleting it
 * is LAST_ADMIN; any other id is no user of this server (UNKNOWN).
 */
class DeleteUserHandler implements IWebServiceHandler<DeleteUserRequest> {

	public IDeliveryWebServiceResponse handle(DeleteUserRequest request, Map<String, byte[]> streams) throws Exception {
		DeleteUserResponse response = new DeleteUserResponse();
		if (request.getUsername().equals(AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig())))
			response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, DeleteAdminError.LAST_ADMIN.code(),
					request.getUsername() + " is the only administrator", null)); //$NON-NLS-1$
		else
			response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, DeleteAdminError.UNKNOWN.code(),
					"No user " + request.getUsername() + " on this server", null)); //$NON-NLS-1$ //$NON-NLS-2$
		return response;
	}
}

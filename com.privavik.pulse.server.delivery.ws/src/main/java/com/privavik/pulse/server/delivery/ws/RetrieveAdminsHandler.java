/*
 * Answers an admins/retrieve call with the users from UserStore who hold system or group admin
 * rights, and always sets an OK status.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsResponse;

import java.util.Map;
import java.util.SortedSet;

import org.eclipse.core.runtime.Status;

/**
 * Answers admins/retrieve with the users of the UserStore that administer the system or a group.
 */
class RetrieveAdminsHandler implements IWebServiceHandler<RetrieveAdminsRequest> {

	public IDeliveryWebServiceResponse handle(RetrieveAdminsRequest request, Map<String, byte[]> streams) throws Exception {
		SortedSet<ResolvedUser> admins = UserStore.getUsers();
		// A user is kept if either flag holds. A system admin who runs no group stays, and so does
		// a group admin who is not a system admin. A user with neither flag is removed.
		admins.removeIf(user -> !user.isSystemAdmin() && !user.isAdminOfAnyGroup());
		RetrieveAdminsResponse response = new RetrieveAdminsResponse();
		response.setAdmins(admins);
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}

package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsResponse;

import java.io.IOException;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Status;

/**
 * Answers admins/retrieve with the server's one user: the administrator of server.conf (see
 * AdminLoginHandler), a system admin of no group.
 */
class RetrieveAdminsHandler implements IWebServiceHandler<RetrieveAdminsRequest> {

	/**
	 * @return the administrator of server.conf alone, or no user when none is set
	 */
	static SortedSet<ResolvedUser> getUsers() throws IOException {
		SortedSet<ResolvedUser> users = new TreeSet<ResolvedUser>();
		String id = AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig());
		if (id.length() > 0) {
			DeliveryUser user = new DeliveryUser();
			user.setId(id);
			user.setName(id);
			users.add(new ResolvedUser(user, true, new TreeSet<String>(), new TreeSet<String>()));
		}
		return users;
	}

	public IDeliveryWebServiceResponse handle(RetrieveAdminsRequest request, Map<String, byte[]> streams) throws Exception {
		RetrieveAdminsResponse response = new RetrieveAdminsResponse();
		response.setAdmins(getUsers());
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}

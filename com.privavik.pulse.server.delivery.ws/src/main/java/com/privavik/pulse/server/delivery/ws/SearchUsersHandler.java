/*
 * Filters the UserStore's users by a case-insensitive substring match on their id or name, and
 * returns the ones that match with an OK status.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersResponse;

import java.util.Map;
import java.util.SortedSet;

import org.eclipse.core.runtime.Status;

/**
 * Answers users/search with the users of the UserStore whose id or name contains the query,
 * ignoring case; an empty query matches all.
 */
class SearchUsersHandler implements IWebServiceHandler<SearchForUsersRequest> {

	public IDeliveryWebServiceResponse handle(SearchForUsersRequest request, Map<String, byte[]> streams) throws Exception {
		// The query is trimmed and lower-cased once. A null or blank query becomes the empty
		// string, which every id contains, so all users are kept.
		String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(); //$NON-NLS-1$
		SortedSet<ResolvedUser> users = UserStore.getUsers();
		// A user is removed only when neither the id nor the name matches, and a null name counts
		// as no match. For example, the query "ann" keeps a user with id "JOANNA" and also one
		// named "Ann Lee".
		users.removeIf(user -> !user.getUser().getId().toLowerCase().contains(query)
				&& (user.getUser().getName() == null || !user.getUser().getName().toLowerCase().contains(query)));
		SearchForUsersResponse response = new SearchForUsersResponse();
		response.setUsers(users);
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}

/*
 * Reply to a user search, holding the matching users as a sorted set of ResolvedUser entries
 * inside a users wrapper element.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "searchUsersResponse")
public class SearchForUsersResponse extends AbstractDeliveryWebServiceResponse {
	
	/**
	 * Ordering and duplicate handling follow ResolvedUser.compareTo, which compares user ids.
	 */
	private SortedSet<ResolvedUser> users;

	@XmlElementWrapper(name = "users") 
	public SortedSet<ResolvedUser> getUsers() {
		return users;
	}

	public void setUsers(SortedSet<ResolvedUser> users) {
		this.users = users;
	}

}

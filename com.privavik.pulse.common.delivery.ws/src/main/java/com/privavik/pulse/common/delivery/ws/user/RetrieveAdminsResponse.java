/*
 * Reply that carries the administrator list as a sorted set of ResolvedUser entries inside an
 * admins wrapper element.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "retrieveAdminsResponse")
public class RetrieveAdminsResponse extends AbstractDeliveryWebServiceResponse {
	
	/**
	 * Entries follow ResolvedUser ordering, that is by user id, so two entries with the same id
	 * count as one.
	 */
	private SortedSet<ResolvedUser> admins;

	@XmlElementWrapper(name = "admins") 
	public SortedSet<ResolvedUser> getAdmins() {
		return admins;
	}
	
	public void setAdmins(SortedSet<ResolvedUser> admins) {
		this.admins = admins;
	}

}

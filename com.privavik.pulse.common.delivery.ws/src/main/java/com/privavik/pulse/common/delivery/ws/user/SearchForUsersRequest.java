/*
 * Sends a search text to the admin service's users/search path as the query attribute of a
 * searchUsersRequest element. The reply type, SearchForUsersResponse, is handed to the superclass.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks the admin service for the users whose id or name match the query.
 */
@XmlRootElement(name = "searchUsersRequest")
public class SearchForUsersRequest extends AuthenticatedWebServiceRequest<SearchForUsersResponse> {

	private String query;

	public SearchForUsersRequest() {
		super(SearchForUsersResponse.class);
	}

	/**
	 * A null query is left out of the XML, because JAXB writes no attribute for a null value.
	 */
	@XmlAttribute
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "users/search");
	}
}

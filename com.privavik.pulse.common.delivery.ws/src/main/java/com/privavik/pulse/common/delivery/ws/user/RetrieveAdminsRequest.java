/*
 * Authenticated admin request with no fields of its own, sent to "admins/retrieve" with
 * RetrieveAdminsResponse registered as the type its reply is read into.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "retrieveAdminsRequest")
public class RetrieveAdminsRequest extends AuthenticatedWebServiceRequest<RetrieveAdminsResponse> {
	

	public RetrieveAdminsRequest() {
		super(RetrieveAdminsResponse.class);
	}
	
	@Override
	public WSPath getWSRelativePath() {
		// A new WSPath is built on each call, pairing the WSADMIN service type with the relative
		// path.
		return new WSPath(WSType.WSADMIN, "admins/retrieve");
	}

}

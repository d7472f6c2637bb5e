/*
 * Requests a token from the WSADMIN service at api/token/request, going through the authenticated
 * request base and reading the reply as APITokenResponse. Its one input, the passphrase, is
 * written as an attribute on the token-request root, the same root name APITokenLoginRequest uses.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="token-request")
public class APITokenRequest extends AuthenticatedWebServiceRequest<APITokenResponse> {

	private String passphrase;

	public APITokenRequest() {
		super(APITokenResponse.class);
	}
	
	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "api/token/request");
	}
	
	@XmlAttribute(name="passphrase")
	public String getPassphraseHash() {
		return passphrase;
	}
	
	public void setPassphraseHash(String passphrase) {
		this.passphrase = passphrase;
	}	
}

/*
 * Logs in with a token and passphrase, posting to api/token/login on the WSBUILD service and
 * expecting an APITokenLoginResponse. It goes through DeliveryWebServiceRequest rather than the
 * authenticated base used by the other requests here. Both values are written as attributes named
 * token and passphrase on the token-request root.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="token-request")
public class APITokenLoginRequest extends DeliveryWebServiceRequest<APITokenLoginResponse> {

	private String token, passphrase;

	public APITokenLoginRequest() {
		super(APITokenLoginResponse.class);
	}
	
	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSBUILD, "api/token/login");
	}

	@XmlAttribute(name="token")
	public String getTokenHash() {
		return token;
	}

	/**
	 * The accessors are named for hashes, but they store and send the given string unchanged.
	 */
	public void setTokenHash(String token) {
		this.token = token;
	}

	@XmlAttribute(name="passphrase")
	public String getPassphraseHash() {
		return passphrase;
	}
	
	public void setPassphraseHash(String passphrase) {
		this.passphrase = passphrase;
	}
	
}

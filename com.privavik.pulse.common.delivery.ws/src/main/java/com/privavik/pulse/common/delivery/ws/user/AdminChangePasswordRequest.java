/*
 * Builds the authenticated admin request that sets a user's password. The username and new
 * password travel as XML attributes of a changePasswordRequest element, and the request goes to
 * the admin "users/password" path with AdminChangePasswordResponse as its reply type.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "changePasswordRequest")
public class AdminChangePasswordRequest extends
		AuthenticatedWebServiceRequest<AdminChangePasswordResponse> {

	private String username;
	private String password;

	public AdminChangePasswordRequest() {
		// The no-argument constructor is what JAXB uses, so the reply class is fixed here for
		// every construction path.
		super(AdminChangePasswordResponse.class);
	}

	public AdminChangePasswordRequest(String username, String password) {
		// Calling this() first registers the reply class before the two fields are filled in.
		this();
		this.username = username;
		this.password = password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@XmlAttribute
	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlAttribute
	public String getPassword() {
		return password;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "users/password");
	}

}

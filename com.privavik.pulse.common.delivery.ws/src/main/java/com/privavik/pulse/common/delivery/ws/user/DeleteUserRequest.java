/*
 * Authenticated admin request that deletes one user by name. It is sent to "users/delete" as a
 * deleteAdminRequest element whose only attribute is the username, and DeleteUserResponse is
 * registered as its reply type.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deleteAdminRequest")
public class DeleteUserRequest extends
		AuthenticatedWebServiceRequest<DeleteUserResponse> {

	private String username;

	public DeleteUserRequest() {
		super(DeleteUserResponse.class);
	}

	public DeleteUserRequest(String username) {
		this();
		this.username = username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@XmlAttribute
	public String getUsername() {
		// The name is lowercased on every read, so "Alice" is marshalled as "alice". The username
		// must be set before this getter runs or before marshalling.
		return username.toLowerCase();
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "users/delete");
	}

}

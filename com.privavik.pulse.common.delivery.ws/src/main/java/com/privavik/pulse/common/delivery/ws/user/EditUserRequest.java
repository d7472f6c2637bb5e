/*
 * Carries the changed name, password and system-admin flag of an existing user to the admin
 * service's users/edit path, as attributes of an editUserRequest element. It is filled the same
 * way as the create request: by setters, or by the four-argument constructor, which first runs the
 * no-argument one to hand the reply class to the superclass.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks the admin service to change the name, password or system-admin flag of a user. The id
 * goes out lower-cased.
 */
@XmlRootElement(name = "editUserRequest")
public class EditUserRequest extends AuthenticatedWebServiceRequest<EditUserResponse> {

	private String username;
	private String name;
	private String password;
	private boolean systemAdmin;

	public EditUserRequest() {
		super(EditUserResponse.class);
	}

	public EditUserRequest(String username, String name, String password, boolean systemAdmin) {
		this();
		this.username = username;
		this.name = name;
		this.password = password;
		this.systemAdmin = systemAdmin;
	}

	@XmlAttribute
	public String getUsername() {
		// Requires the id to be set before the request is written, because it is lower-cased here
		// with no null check. For example, "JDoe" goes out as "jdoe".
		return username.toLowerCase();
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * A primitive flag, so every edit sends it, and leaving it unset sends false.
	 */
	@XmlAttribute(name = "system-admin")
	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "users/edit");
	}
}

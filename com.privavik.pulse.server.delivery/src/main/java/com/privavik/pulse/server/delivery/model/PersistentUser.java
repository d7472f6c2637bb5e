package com.privavik.pulse.server.delivery.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A user of the admin console that the server keeps, by its lower-case id. The password is the
 * hash that the console sends (hex MD5 of the password and the console's salt); null for the
 * administrator of server.conf, whose password stays there.
 */
@Entity(name = "DELIVERY_USER")
public class PersistentUser implements Serializable {

	private static final long serialVersionUID = 4419640164873380582L;

	@Id
	@Column(name = "ID", length = 100)
	private String id;

	@Column(name = "NAME", length = 255)
	private String name;

	@Column(name = "EMAIL", length = 255)
	private String email;

	@Column(name = "PASSWORD", length = 64)
	private String password;

	@Column(name = "SYSTEM_ADMIN", nullable = false)
	private boolean systemAdmin;

	/**
	 * Milliseconds since the epoch.
	 */
	@Column(name = "CREATED_ON", nullable = false)
	private long createdOn;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}
}

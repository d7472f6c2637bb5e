package com.privavik.pulse2.model;

/**
 * One e-mail address of a user; the address is its id.
 */
public class UserEmail {

	private String id;

	public UserEmail(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}

package com.privavik.pulse2.commandline.common;

/**
 * A user name and password for one host, read from the server definition file.
 */
public class Credentials {
	private final String username;
	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}

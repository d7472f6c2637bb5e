package com.privavik.pulse.tools.delivery.workservice.ui.internal;

/**
 * The token of a server connection and the hash of its passphrase.
 */
public class ConnectionToken {

	private final String token;
	private final String passphrase;

	public ConnectionToken(String token, String passphrase) {
		this.token = token;
		this.passphrase = passphrase;
	}

	public String getToken() {
		return token;
	}

	public String getPassphrase() {
		return passphrase;
	}
}

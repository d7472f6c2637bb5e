/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;

/** An exception that the server raised while running an action, named by its class. */
public class MaynstallActionException extends IOException {

	private static final long serialVersionUID = 1L;

	private final String serverSideExceptionClassName;

	public MaynstallActionException(String serverSideExceptionClassName, String message) {
		super(message);
		this.serverSideExceptionClassName = serverSideExceptionClassName;
	}

	public String getServerSideExceptionClassName() {
		return serverSideExceptionClassName;
	}
}

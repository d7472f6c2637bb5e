/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import org.eclipse.core.runtime.IStatus;

/** A status failure that the server reported for an action. */
public class RemoteCoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final IStatus status;

	public RemoteCoreException(IStatus status) {
		super(status.getMessage());
		this.status = status;
	}

	public IStatus getStatus() {
		return status;
	}
}

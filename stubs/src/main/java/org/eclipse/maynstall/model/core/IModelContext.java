/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.model.core;

import java.io.IOException;

import org.eclipse.maynstall.client.core.HttpErrorResponse;

/** Runs named model methods on the server. */
public interface IModelContext {

	ExecuteResult execute(Class<?> type, String method, String[] args) throws HttpErrorResponse, IOException;

	Object get(Class<?> type, Object id) throws HttpErrorResponse, IOException;
}

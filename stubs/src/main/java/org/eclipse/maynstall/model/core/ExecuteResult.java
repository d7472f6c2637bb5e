/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.model.core;

/** What a model method run on the server gave back: its direct results and every object sent with them. */
public class ExecuteResult {

	private final Object[] directObjects;
	private final Object[] allObjects;

	public ExecuteResult(Object[] directObjects, Object[] allObjects) {
		this.directObjects = directObjects;
		this.allObjects = allObjects;
	}

	public Object[] getDirectObjects() {
		return directObjects;
	}

	public Object[] getAllObjects() {
		return allObjects;
	}
}

/* Small stand-in for the IntelliJ updater, which no registry serves; written from its callers in this repository. */
package com.intellij.updater;

/** A file of the installation that the patch cannot change as it stands. */
public class ValidationResult {

	/** The user's answer for one result: IGNORE leaves the file as it is, NONE stops the update. */
	public enum Option {
		NONE, IGNORE
	}

	public final String path;
	public final String message;

	public ValidationResult(String path, String message) {
		this.path = path;
		this.message = message;
	}

	public String toString() {
		return path + ": " + message; //$NON-NLS-1$
	}
}

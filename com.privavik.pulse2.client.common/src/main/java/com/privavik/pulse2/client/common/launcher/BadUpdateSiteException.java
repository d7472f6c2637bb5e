/*
 * Checked exception that stores the given list of error messages and returns that same list from
 * getErrors.
 */
package com.privavik.pulse2.client.common.launcher;

import java.util.List;

public class BadUpdateSiteException extends Exception {

	private static final long serialVersionUID = 5354670377843979730L;

	private List<String> errors;

	public BadUpdateSiteException(List<String> errors) {
		this.errors = errors;
	}

	public List<String> getErrors() {
		return errors;
	}

}

package com.privavik.pulse2.client.common.launcher.internal;

import java.util.regex.Pattern;

public class EmailAddress {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+"); //$NON-NLS-1$

	/**
	 * @return whether the text is one address of the form local@domain.tld
	 */
	public static boolean isValidEmail(String email) {
		return EMAIL.matcher(email.trim()).matches();
	}
}

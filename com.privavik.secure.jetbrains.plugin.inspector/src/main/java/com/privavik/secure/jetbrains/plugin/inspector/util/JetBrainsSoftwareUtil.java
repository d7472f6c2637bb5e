package com.privavik.secure.jetbrains.plugin.inspector.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * Helpers for the versions of JetBrains software.
 */
public class JetBrainsSoftwareUtil {

	private static final Pattern NUMBERS = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(.*)"); //$NON-NLS-1$

	/**
	 * Makes an OSGi version of a JetBrains one: up to three leading numbers, and the rest as the
	 * qualifier with characters OSGi does not allow turned into '_'. "1.0-SNAPSHOT" gives
	 * 1.0.0.SNAPSHOT and "1.2.3.4.5" gives 1.2.3.4_5.
	 *
	 * @return null when the version does not start with a number
	 */
	public static Version convertToOSGiVersion(String version) {
		Matcher matcher = NUMBERS.matcher(version.trim());
		if (!matcher.matches())
			return null;
		try {
			String qualifier = matcher.group(4).replaceFirst("^[.\\-_ ]+", "").replaceAll("[^A-Za-z0-9_\\-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return new Version(Integer.parseInt(matcher.group(1)), number(matcher.group(2)), number(matcher.group(3)), qualifier);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static int number(String group) {
		return group == null ? 0 : Integer.parseInt(group);
	}
}

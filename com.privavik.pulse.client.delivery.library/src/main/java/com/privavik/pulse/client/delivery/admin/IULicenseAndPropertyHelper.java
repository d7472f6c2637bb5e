package com.privavik.pulse.client.delivery.admin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;

public class IULicenseAndPropertyHelper {

	private static final Locale DEFAULT_LOCALE = new Locale("df", "LT");

	/**
	 * Values that are null, one character long or not starting with '%' come back unchanged; for
	 * example, "%name" looks up key "name", while "%" alone is returned as is.
	 */
	public static String getIUProperty(IInstallableUnit iu, String key,
			Locale locale) {
		String value = iu.getProperty(key);
		// test for null and placeholder
		if (value == null || value.length() <= 1 || value.charAt(0) != '%')
			return value;

		// test locale properties
		return getLocalizedIUProperty(iu, value.substring(1), locale);
	}

	public static ICopyright getCopyright(IInstallableUnit iu, Locale locale) {
		ICopyright copyright = iu.getCopyright();
		String body = (copyright != null) ? copyright.getBody() : null;
		if (body == null || body.length() <= 1 || body.charAt(0) != '%')
			return copyright;

		String localized = getLocalizedIUProperty(iu, body.substring(1), locale);
		return MetadataFactory.createCopyright(copyright.getLocation(),
				localized);
	}

	public static String getLocalizedIUProperty(IInstallableUnit iu,
			String key, Locale locale) {
		String localeString = locale.toString();
		// For key "name" and locale en_US this gives "en_US.name".
		String localizedKey = makeLocalizedKey(key, localeString);

		// check if we already have this cached
		String result = null;
		if (iu instanceof InstallableUnit)
			result = ((InstallableUnit) iu).getLocalizedProperty(localizedKey);
		if (result == null)
			result = iu.getProperty(localizedKey);
		if (result != null)
			return result;

		// check all possible locales
		for (String testLocale : collectAllLocales(locale)) {
			String testKey = makeLocalizedKey(key, testLocale);
			result = iu.getProperty(testKey);
			if (result != null)
				return cacheResult(iu, localizedKey, result); // cache resolved
																// string

		}

		// avoid querying again
		return cacheResult(iu, localizedKey, key);
	}

	private static String cacheResult(IInstallableUnit iu,
			String localizedKey, String result) {
		if (iu instanceof InstallableUnit)
			((InstallableUnit) iu).setLocalizedProperty(localizedKey, result);
		return result;
	}

	/**
	 * For en_US the list is en_US, en, then df_LT as the last fallback.
	 */
	private static List<String> collectAllLocales(Locale locale) {
		String localeString = locale.toString();
		List<String> result = new ArrayList<String>(4);

		// build from incomplete to default
		while (true) {
			// add current locale string
			result.add(localeString);

			// remove last section
			int lastIndex = localeString.lastIndexOf('_');
			if (lastIndex == -1)
				break;

			// next iteration
			localeString = localeString.substring(0, lastIndex);
		}

		// last candidate
		result.add(DEFAULT_LOCALE.toString());

		return result;
	}

	private static String makeLocalizedKey(String key, String locale) {
		return new StringBuilder(String.valueOf(locale)).append('.').append(key).toString();
	}

}

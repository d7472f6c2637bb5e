/*
 * Keeps update-site bookmarks in bookmark.properties under the client configuration directory,
 * each entry mapping a label to an unencoded URI string. A static Properties object mirrors the
 * file, and cachedUpdateSites is a lazily built set of references derived from it. Each change
 * re-reads the file, edits the properties, writes them back with persist and sets the cache to
 * null, so the next getUpdateSites rebuilds it. syncWithServer merges the favorite sites of the
 * blueprint's user in the blueprint's realm into the same file.
 */
package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.maynstall.model.core.ModelContext;

public class UpdateSiteCacheServices {

	/**
	 * Null means stale; populateCachedUpdateSites rebuilds it on the next getUpdateSites.
	 */
	private static Set<UpdateSiteReference> cachedUpdateSites;

	private static final String DEFAULT_PROPERTIES_FILENAME = "bookmark.properties"; //$NON-NLS-1$

	/**
	 * Working copy of the file; readPropertyFile replaces its contents and persist writes them
	 * out.
	 */
	private static final Properties properties = new SortedProperties();

	private static Logger logger = Logger
			.getLogger("com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices"); //$NON-NLS-1$

	public static Set<UpdateSiteReference> getUpdateSites() {
		if (cachedUpdateSites == null) {
			populateCachedUpdateSites();
		}
		return cachedUpdateSites;
	}

	public static void syncWithServer(ClientBlueprint blueprint) {
		// Repopulates before any early return, so even without a usable blueprint or user the
		// cache reflects the file.
		populateCachedUpdateSites();
		if (blueprint == null) {
			return;
		}
		try {
			User user = (User) ModelContext.createUnManagedModelContext().get(User.class, blueprint.getUserID());

			if (user == null) {
				return;
			}

			int realmID = blueprint.getRealmID();
			RealmMember realmMember = null;

			// Only the first membership whose realm ID matches the blueprint's realm is used;
			// without one, nothing is merged.
			for (Iterator<?> i = user.getRealms().iterator(); i.hasNext();) {
				RealmMember member = (RealmMember) i.next();

				if (realmID == member.getRealm().getId()) {
					realmMember = member;
					break;
				}
			}

			if (realmMember == null) {
				return;
			}
			RealmUpdateSiteSet updateSites = realmMember.getFavoriteUpdateSites();
			if (updateSites == null) {
				return;
			}

			for (Iterator<?> i = updateSites.getUpdateSites().iterator(); i.hasNext();) {
				RealmUpdateSite site = (RealmUpdateSite) i.next();
				// Server favorites overwrite local entries with the same label and never remove
				// local ones.
				properties.put(site.getName(), URIUtil.toUnencodedString(site.getUpdateSite().getURI()));
			}
			persist();
			cachedUpdateSites = null;
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Could not sync update sites with server", ex); //$NON-NLS-1$
		}
	}

	public static void addUpdateSiteToCache(String bookmarkLabel, URI uri) {
		// Re-reading first means changes made to the file since the last read are not lost when
		// persist rewrites it.
		readPropertyFile();
		properties.put(bookmarkLabel, URIUtil.toUnencodedString(uri));
		persist();
		cachedUpdateSites = null;
	}

	public static void removeUpdateSiteFromCache(String bookmarkLabel, URI uri) {
		readPropertyFile();
		String found = properties.getProperty(bookmarkLabel);

		URI existingURI = null;
		try {
			existingURI = found == null ? null : URIUtil.fromString(found);
		} catch (URISyntaxException ex) {
			logger.log(Level.SEVERE, "Unable get URI from cache " + found, ex); //$NON-NLS-1$
		}

		// Removes the entry only when the stored URI equals the given one, so a label now pointing
		// elsewhere is kept; the file is rewritten and the cache dropped either way.
		if (existingURI != null && existingURI.equals(uri)) {
			properties.remove(bookmarkLabel);
		}
		persist();
		cachedUpdateSites = null;

	}

	/**
	 * Drops only the cached set; the next getUpdateSites re-reads the file.
	 */
	public static void reset() {
		cachedUpdateSites = null;
	}

	private static void populateCachedUpdateSites() {
		readPropertyFile();

		cachedUpdateSites = new HashSet<UpdateSiteReference>();

		try {
			// A malformed URI ends the loop, leaving a non-null partial set that getUpdateSites
			// returns until the cache is invalidated.
			for (Iterator<?> itr2 = properties.keySet().iterator(); itr2.hasNext();) {
				String key = (String) itr2.next();
				String uri = properties.getProperty(key);

				UpdateSiteReference reference = new UpdateSiteReference(URIUtil.fromString(uri), key, false);
				cachedUpdateSites.add(reference);
			}
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Could not populate cached update sites", ex); //$NON-NLS-1$
		}
	}

	private static synchronized void persist() {
		File propertyFile = getPropertiesFile();
		// Errors are logged, not thrown, so callers cannot tell whether the write succeeded.
		propertyFile.getParentFile().mkdirs();

		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(propertyFile));
			try {
				properties.store(os, null);
			} finally {
				os.close();
			}
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Unable to write " + propertyFile.getAbsolutePath(), ex); //$NON-NLS-1$
		}
	}

	private static synchronized void readPropertyFile() {
		File propertyFile = getPropertiesFile();
		// With no file, the in-memory properties are left as they were.
		if (!propertyFile.exists()) {
			return;
		}

		try {
			InputStream is = new BufferedInputStream(new FileInputStream(propertyFile));
			try {
				// Loading into a separate object first means a failed read leaves the current
				// entries unchanged.
				Properties props = new Properties();
				props.load(is);
				properties.clear();
				properties.putAll(props);
			} finally {
				is.close();
			}
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, "Unable to read " + propertyFile.getAbsolutePath(), ex); //$NON-NLS-1$
		}
	}

	private static File getPropertiesFile() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), DEFAULT_PROPERTIES_FILENAME);
	}
}

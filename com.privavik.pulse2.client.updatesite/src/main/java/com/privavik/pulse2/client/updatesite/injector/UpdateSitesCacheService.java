package com.privavik.pulse2.client.updatesite.injector;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

/**
 * Keeps the metadata of update sites from being downloaded again on every use: a site is
 * refreshed from its server at most once per {@link #MAX_AGE_MILLIS} unless forced. When the
 * cache is disabled, the legacy policy applies: p2 refreshes the metadata itself on each load.
 */
public class UpdateSitesCacheService {

	public static final long MAX_AGE_MILLIS = 10 * 60 * 1000L;

	private static final UpdateSitesCacheService instance = new UpdateSitesCacheService();
	private static boolean enabled = true;
	private static long timeOfLastDownload;

	private final Map<URI, Long> refreshed = new HashMap<URI, Long>();

	public static UpdateSitesCacheService getInstance() {
		return instance;
	}

	public static synchronized void setEnabled(boolean enable) {
		enabled = enable;
	}

	/**
	 * @return when site metadata was last downloaded, in milliseconds
	 */
	public static synchronized long getTimeOfLastDownload() {
		return timeOfLastDownload;
	}

	public synchronized boolean useLegacyMetaPolicy() {
		return !enabled;
	}

	/**
	 * Downloads again the metadata of the sites not refreshed recently (all of them when forced).
	 */
	public void refreshIfNeeded(URI[] sites, boolean force, IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, sites.length);
		IMetadataRepositoryManager manager = P2Provider.service(IMetadataRepositoryManager.class);
		int remaining = sites.length;
		for (URI site : sites) {
			long now = System.currentTimeMillis();
			Long last;
			synchronized (this) {
				last = refreshed.get(site);
			}
			if (!useLegacyMetaPolicy() && (force || last == null || now - last > MAX_AGE_MILLIS)) {
				try {
					manager.refreshRepository(site, sub.newChild(1));
					synchronized (UpdateSitesCacheService.class) {
						timeOfLastDownload = now;
					}
					synchronized (this) {
						refreshed.put(site, now);
					}
				} catch (ProvisionException e) {
					Logger.getLogger(UpdateSitesCacheService.class.getName()).log(Level.INFO, "Could not refresh " + site, e); //$NON-NLS-1$
				}
			}
			sub.setWorkRemaining(--remaining);
		}
	}

	/**
	 * Forgets which sites were refreshed, so the next use refreshes them all.
	 */
	public synchronized void flushRecentlyDownloadedFromP2() {
		refreshed.clear();
	}
}

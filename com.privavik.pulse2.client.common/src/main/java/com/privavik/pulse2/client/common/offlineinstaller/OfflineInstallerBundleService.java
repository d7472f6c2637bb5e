/*
 * Looks up the content an offline installer brings in a folder named by a system property, and
 * serves it to the installer. A single shared instance reads the property once. Every query first
 * checks that the folder exists, so with no folder the service reports nothing. The site folders
 * under sites/ are loaded once as p2 artifact repositories, and their artifact keys are cached for
 * hasArtifact. Recorded entries listed in maynstall.properties are read on each call, and their
 * files are opened with openEntry.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;

/**
 * The bundle an offline installer brings along, in the folder the system property
 * {@link #BUNDLE_LOCATION} names: p2 repositories under sites/, extra artifacts under extra/, and
 * recorded server answers listed in maynstall.properties (action=entry). Without that folder the
 * service is disabled and holds nothing.
 */
public class OfflineInstallerBundleService {

	public static final String BUNDLE_LOCATION = "com.privavik.pulse.client.offline.bundle.location"; //$NON-NLS-1$

	/**
	 * Created on the first getInstance call. Later changes to the system property have no effect.
	 */
	private static OfflineInstallerBundleService instance;

	private final File folder;
	/**
	 * Filled on the first getAllArtifactKeys call and kept for the life of the instance.
	 */
	private Set<IArtifactKey> artifactKeys;

	OfflineInstallerBundleService(File folder) {
		this.folder = folder;
	}

	public static synchronized OfflineInstallerBundleService getInstance() {
		if (instance == null) {
			String location = System.getProperty(BUNDLE_LOCATION);
			instance = new OfflineInstallerBundleService(location == null ? null : new File(location));
		}
		return instance;
	}

	public boolean isEnabled() {
		return folder != null && folder.isDirectory();
	}

	public boolean containExtraArtifacts() {
		return isEnabled() && new File(folder, "extra").isDirectory(); //$NON-NLS-1$
	}

	public Set<URI> getIncludedUpdateSiteURIs() {
		Set<URI> sites = new LinkedHashSet<URI>();
		// listFiles returns null when sites/ is missing. Only subdirectories count, in the order
		// listFiles gives, which the LinkedHashSet keeps.
		File[] dirs = isEnabled() ? new File(folder, "sites").listFiles(File::isDirectory) : null; //$NON-NLS-1$
		if (dirs != null)
			for (File dir : dirs)
				sites.add(dir.toURI());
		return sites;
	}

	/**
	 * @return the artifacts in the artifact repositories of the bundle
	 */
	public synchronized Set<IArtifactKey> getAllArtifactKeys() {
		if (artifactKeys == null) {
			artifactKeys = new LinkedHashSet<IArtifactKey>();
			// When the service is disabled the manager is null, but the site set is then empty, so
			// the loop body never runs.
			IArtifactRepositoryManager manager = isEnabled() ? P2Provider.service(IArtifactRepositoryManager.class) : null;
			for (URI site : getIncludedUpdateSiteURIs()) {
				try {
					IArtifactRepository repository = manager.loadRepository(site, new NullProgressMonitor());
					// The match expression "true" selects every artifact key in the repository.
					artifactKeys.addAll(repository.query(QueryUtil.createMatchQuery(IArtifactKey.class, "true"), new NullProgressMonitor()).toSet()); //$NON-NLS-1$
				} catch (ProvisionException e) {
					// A site that fails to load is skipped. Keys from the other sites are still
					// collected.
					Logger.getLogger(OfflineInstallerBundleService.class.getName()).log(Level.WARNING, "Could not load offline site " + site, e); //$NON-NLS-1$
				}
			}
		}
		// The cache stays set even if some sites failed, so those sites are not tried again.
		return Collections.unmodifiableSet(artifactKeys);
	}

	public boolean hasArtifact(IArtifactKey key) {
		return getAllArtifactKeys().contains(key);
	}

	/**
	 * @return whether the artifact is a JRE the bundle carries in extra/
	 */
	public boolean isBundledJRE(IArtifactKey key) {
		// Two conditions must both hold: the id contains "jre", and a file named exactly after the
		// id exists in extra/.
		return containExtraArtifacts() && key.getId().contains("jre") && new File(new File(folder, "extra"), key.getId()).exists(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return whether the location lies inside the bundle
	 */
	public boolean hasContentForURI(URI location) {
		// The scheme check comes first, because new File(URI) only accepts file URIs. Appending
		// the separator stops a sibling such as "bundle2" from matching the folder "bundle". The
		// folder itself does not count as inside.
		return isEnabled() && "file".equals(location.getScheme()) //$NON-NLS-1$
				&& new File(location).getAbsolutePath().startsWith(folder.getAbsolutePath() + File.separator);
	}

	public List<OfflineMaynstallEntry> getMaynstallContentToInject() throws IOException {
		List<OfflineMaynstallEntry> entries = new ArrayList<OfflineMaynstallEntry>();
		File list = isEnabled() ? new File(folder, "maynstall.properties") : null; //$NON-NLS-1$
		if (list != null && list.exists()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(list)) {
				p.load(in);
			}
			// Each property name is an action and its value is the entry path. The resulting list
			// order follows the property name set, not the order of lines in the file.
			for (String action : p.stringPropertyNames())
				entries.add(new OfflineMaynstallEntry(action, p.getProperty(action)));
		}
		return entries;
	}

	public InputStream openEntry(String entry) throws IOException {
		// The entry is a path relative to the bundle folder, such as a value from
		// maynstall.properties.
		return new FileInputStream(new File(folder, entry));
	}
}

package com.privavik.pulse2.client.common.p2;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredPulseVersion;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.IDirectHostsContributor;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

public class P2Bridge {
	private static String BYPASS_PROPERTY = "com.privavik.pulse.client.blueprint.update.site.bypass.hosts"; //$NON-NLS-1$
	private static String LIST_SEPARATOR = ","; //$NON-NLS-1$
	
	private static EnvironmentInfo info;
	
	/**
	 * True for the code points 0 to 127.
	 */
	private static boolean isASCII(char ch) {
		final int hBound = 0x80;
		return ch < hBound;
	}
	
	/**
	 * The first branding in the scope's sort order is used.
	 */
	private static ClientBlueprintBranding getBrandingAtScope(ClientBlueprint blueprint, ClientBlueprintRequirementScope scope) {
		// a branding requirement at the scope wins over the blueprint's own branding
		for (ClientBlueprintRequirement requirement : (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint.getRequirementsByScope(scope)) {
			if ((Object) requirement instanceof ClientBlueprintBranding) {
				return (ClientBlueprintBranding) (Object) requirement;
			}
		}
		return blueprint.getBranding();
	}
	
	/**
	 * The profile directory is fixed for a repaired blueprint or one that is already installed.
	 */
	public boolean isProfileDirFixed(ClientBlueprint blueprint) {
		if (SessionServices.getDefaultDirectoryForRepairedBlueprint(blueprint.getPrimaryID()) != null)
			return true;
		return isInstalled(blueprint);
	}
	
	/**
	 * The cache directory is fixed once any profile marked pulse.profile holds at least one
	 * installable unit, or once the blueprint has a repaired default directory.
	 */
	public boolean isCacheDirFixed(ClientBlueprint blueprint) {
		// fixed once any Pulse profile has installed content
		IProfileRegistry r = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		for (IProfile p : r.getProfiles()) {
			if ("true".equals(p.getProperty("pulse.profile"))) { //$NON-NLS-1$ //$NON-NLS-2$
				if (!p.query(P2Provider.createSimpleIUQuery(), null).isEmpty()) {
					return true;
				}
			}
		}
		if (SessionServices.getDefaultDirectoryForRepairedBlueprint(blueprint.getPrimaryID()) != null)
			return true;
		return false;
	}

	/**
	 * Returns the cache property of the first Pulse profile that holds installable units and has
	 * that property set. Returns null when there is none.
	 */
	public static File getExistingCacheDirectory() {
		IProfileRegistry r = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		for (IProfile p : r.getProfiles()) {
			if ("true".equals(p.getProperty("pulse.profile"))) { //$NON-NLS-1$ //$NON-NLS-2$
				if (!p.query(P2Provider.createSimpleIUQuery(), null).isEmpty()) {
					String cacheDirectory = p.getProperty("org.eclipse.equinox.p2.cache"); //$NON-NLS-1$
					if (cacheDirectory != null) {
						return new File(cacheDirectory);
					}
				}
			}
		}
		return null;
	}
	
	private final ILocalEnvironment localEnvironment;
	private boolean offline;
	private boolean forceMetaRefresh;

	public synchronized IProfile createTemporaryProfile(
			IClientBlueprintMeta meta, String cacheDirectory)
			throws ProvisionException {
		// A null cache directory falls back to the local environment's default.
		if (cacheDirectory == null)
			cacheDirectory = localEnvironment.getDefaultCacheDirectory()
					.getAbsolutePath();

		IProfileRegistry registry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		
		int n = 0;
		// Picks the lowest free index, so the first temporary profile is temp-0. The method is
		// synchronized on this instance only.
		while (registry.getProfile("temp-" + n) != null) { //$NON-NLS-1$
			n++;
		}
		
		final String profileName = "temp-" + n; //$NON-NLS-1$
		
		Map<String,String> properties = new HashMap<String,String>();
		// The install folder is named after the profile inside java.io.tmpdir, so each temporary
		// profile gets its own folder.
		properties.put(IProfile.PROP_INSTALL_FOLDER, new File(System.getProperty("java.io.tmpdir"), profileName).getAbsolutePath()); //$NON-NLS-1$
		properties.put(IProfile.PROP_ENVIRONMENTS, getDefaultEnvironments(meta));
		properties.put(IProfile.PROP_NL, getDefaultNL());
		properties.put("org.eclipse.update.install.features", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put(IProfile.PROP_CACHE, cacheDirectory);
		File sharedCache = PulseClientPaths.getInstance()
				.getSharedCacheDirectory();
		// The shared cache property is set only when a shared cache directory exists.
		if (sharedCache != null) {
			properties.put(IProfile.PROP_SHARED_CACHE,
					sharedCache.getAbsolutePath());
		}
		properties.put(IProfile.PROP_NAME, profileName);
		properties.put(IProfile.PROP_ROAMING, "false"); //$NON-NLS-1$
		properties.put(IProfile.PROP_DESCRIPTION,
				"test profile for sizing operations"); //$NON-NLS-1$
		// Because of this marker, isCacheDirFixed and getExistingCacheDirectory count the
		// temporary profile once it holds installable units.
		properties.put("pulse.profile", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return registry.addProfile(profileName, properties);
	}

	
	/**
	 * A blueprint without a required Pulse version passes unchecked. A null merged range means the
	 * requirements conflict.
	 */
	public void resolveBlueprint(ClientBlueprint blueprint, PropertyScope scope, SubMonitor progress) throws CoreException {
		// check if minimum version of pulse is present
		ClientBlueprintRequiredPulseVersion requiredVersions = blueprint.getMergedRequirement(ClientBlueprintRequiredPulseVersion.class);
		if (requiredVersions == null)
			return;
			
		VersionRange range = requiredVersions.getOmniRange();
		Version current = Version.parseVersion(CommonExecActivator.getDefault().getPulseVersionString());
		
		// Both failures throw a CoreException whose MultiStatus carries the current Pulse version
		// as a child error.
		if (range == null) {
			Logger.getLogger(P2Bridge.class.getName()).warning("Conflicting required pulse version ranges for blueprint " + blueprint.getPrimaryID()); //$NON-NLS-1$
			String error = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.conflicting.pulse.version.requirements", scope, "This profile requires conflicting versions of Pulse.  Please send this error message to your Pulse Administrator for assistance."); //$NON-NLS-1$
			MultiStatus status = new MultiStatus("com.privavik.pulse2.client.common.exec", 42, error, null); //$NON-NLS-1$
			addPulseVersionStatus(current, scope, status);
			addRequiresPulseVersionStatus(blueprint, scope, status, requiredVersions.getOmniRange());
			throw new CoreException(status);
		}
		
		if (!range.isIncluded(current)) {
			Logger.getLogger(P2Bridge.class.getName()).info("Required update to Pulse version " + range + ".  Current pulse version " + current); //$NON-NLS-1$ //$NON-NLS-2$
			String error = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.profile.requires.updated.pulse", scope, "This profile cannot be installed because it requires updates to the Pulse libraries.  Please upgrade your Pulse libraries and try again."); //$NON-NLS-1$
			MultiStatus status = new MultiStatus("com.privavik.pulse2.client.common.exec", 42, error, null); //$NON-NLS-1$
			addPulseVersionStatus(current, scope, status);
			if (requiredVersions.getOmniRange().isIncluded(current)) {
				addRequiresPulseVersionStatus(blueprint, scope, status, range);
			}
			throw new CoreException(status);
		}
		
		Logger.getLogger(P2Bridge.class.getName()).info("Blueprint " + blueprint.getPrimaryID() + " requires Pulse version " + range); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addRequiresPulseVersionStatus(ClientBlueprint blueprint, PropertyScope scope,
			MultiStatus status, VersionRange range) {
		String errorFormat = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.profile.requires.pulse.version", scope, "Profile {0} requires Pulse version {1}"); //$NON-NLS-1$
		String error = MessageFormat.format(errorFormat, new Object[] {
				blueprint.getBranding().getTitle(), range.getMinimum().toString()  });
		addErrorStatus(error, status);
	}

	private void addPulseVersionStatus(Version current, PropertyScope scope, MultiStatus status) {
		String errorFormat = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.current.pulse.version", scope, "Current Pulse version {0}"); //$NON-NLS-1$
		String error = MessageFormat.format(errorFormat, new Object[] { current });
		addErrorStatus(error, status);
	}

	private void addErrorStatus(String error, MultiStatus status) {
		Status subStatus = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", error); //$NON-NLS-1$
		status.add(subStatus);
	}	
	
	public static File getInstallDirectory(int type, ClientBlueprint blueprint) {
		IProfile profile = lookupProfile(blueprint);

		File profileDir = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		return profileDir;
	}	
	
	public List<String> cacheRepositories(LauncherUser user, ClientBlueprint blueprint, SubMonitor progress) throws DisconnectedException, CoreException {
		
		long t1 = System.currentTimeMillis();
		
		enableDirectHostContributorIfNeeded(blueprint);

		// The task is split into 100 units: 20 up front, 60 for the meta refresh, and 10 after it.
		// The remainder is then resized to the per-repository load ticks.
		progress.beginTask("Loading content from repositories...", 100); //$NON-NLS-1$
		// The provisioning context is built with its own null monitor, so these 20 units stand for
		// that step.
		progress.worked(20);
		ProvisioningContext context = getProvisioningContext(user, blueprint, new NullProgressMonitor());
		
		long t2 = System.currentTimeMillis();
		Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Getting provisioning context took " + (t2 - t1) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// When the offline installer bundle is enabled, the remote meta refresh is skipped. The p2
		// size check is also disabled through a JVM-wide system property, which this method never
		// clears.
		boolean useCache = OfflineInstallerBundleService.getInstance().isEnabled();
		if (DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.use.optimized.update.site.meta", new SystemOverrideScope(), true)) { //$NON-NLS-1$
			// Only remote sites are refreshed. URIs are normalized into a set, so a site listed as
			// both an artifact and a metadata repository is refreshed once.
			if (!useCache && !offline) { // refresh the cached meta of all remote sites
				Set<URI> uris = new HashSet<URI>();
				for (URI uri : P2Accessor.ProvisioningContext_getArtifactRepositories(context)) {
					if (PulseURIUtil.isRemote(uri))
						uris.add(PulseURIUtil.normalize(uri));
				}
				for (URI uri : P2Accessor.ProvisioningContext_getMetadataRepositories(context)) {
					if (PulseURIUtil.isRemote(uri))
						uris.add(PulseURIUtil.normalize(uri));
				}
				UpdateSitesCacheService.getInstance().refreshIfNeeded(uris.toArray(new URI[uris.size()]), forceMetaRefresh, progress.newChild(60));
			}
		}
		
		progress.worked(10);
		
		if (useCache) {
			System.setProperty("eclipse.p2.skip.size.check", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		IMetadataRepositoryManager metadataRepositoryManager = (IMetadataRepositoryManager) P2Provider.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifactRepositoryManager = (IArtifactRepositoryManager) P2Provider.service(IArtifactRepositoryManager.class);
		
		URI[] artifactUris = P2Accessor.ProvisioningContext_getArtifactRepositories(context);
		// A null artifact list from the context means no restriction, so every repository known to
		// the manager is used.
		if (artifactUris == null) {
			// fall back to all known repositories
			artifactUris = artifactRepositoryManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		}

		// A full reset makes p2 load every repository's metadata again. The cheaper path only
		// drops local in-memory repositories and the recently-downloaded list, so remote
		// repositories stay cached.
		if (timeToResetCaches() || forceMetaRefresh) {
			// reset all in-memory repositories so that their meta data is loaded again
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager)metadataRepositoryManager);
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager)artifactRepositoryManager);
		} else {
			// flush the list of sites recently downloaded from p2
			UpdateSitesCacheService.getInstance().flushRecentlyDownloadedFromP2();
			
			// clear only the local in-memory repositories
			P2Accessor.AbstractRepositoryManager_clearLocalInMemoryRepos((AbstractRepositoryManager)metadataRepositoryManager);
			P2Accessor.AbstractRepositoryManager_clearLocalInMemoryRepos((AbstractRepositoryManager)artifactRepositoryManager);
		}
		
		List<String> failures = new ArrayList<String>();
		Set<URI> reachedSites = new HashSet<URI>();
		Set<URI> slowSites = new HashSet<URI>();
	
		URI[] metaDataUris = P2Accessor.ProvisioningContext_getMetadataRepositories(context);
		int TICKS=5;
		// Each metadata repository gets TICKS (5) and each artifact repository gets 3 ticks. For
		// example, 4 metadata and 2 artifact repositories give 20 + 6 = 26 remaining ticks.
		progress.setWorkRemaining((artifactUris.length*3) + (metaDataUris.length*TICKS));
		for (URI uri : metaDataUris) {
			t1 = System.currentTimeMillis();
			try {
				metadataRepositoryManager.loadRepository(uri, progress.newChild(TICKS));
				reachedSites.add(uri);
			} catch (Exception e) {
				e.printStackTrace();
				failures.add(URIUtil.toUnencodedString(uri) + ": " + e.getMessage()); //$NON-NLS-1$
				slowSites.add(uri);
			}
			t2 = System.currentTimeMillis();
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Loading meta for " + uri + " in " + (t2 - t1) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			
		}

		int TIMES=3;
		for (URI uri : P2Accessor.ProvisioningContext_getArtifactRepositories(context)) {
			t1 = System.currentTimeMillis();
			try {
				IArtifactRepository repository = artifactRepositoryManager.loadRepository(uri, progress.newChild(TIMES));
				if (repository.isModifiable()) {
					// Only modifiable repositories get the thread limit. It is 1 when offline;
					// otherwise it comes from the system property eclipse.p2.artifact.max.threads,
					// or "4" if that is unset.
					repository.setProperty("eclipse.p2.max.threads", offline?"1" : System.getProperty("eclipse.p2.artifact.max.threads", "4")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} catch (Exception e) {
				// An artifact load failure is reported only for a URI that did not appear in the
				// metadata loop, so a site that already failed there is not listed twice.
				if (!reachedSites.contains(uri) && !slowSites.contains(uri)) {
					failures.add(URIUtil.toUnencodedString(uri) + ": " + e.getMessage()); //$NON-NLS-1$
				}
			}
			t2 = System.currentTimeMillis();
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Loading artifacts for " + uri + " in " + (t2 - t1) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}
		
		return failures;
	}	

	/**
	 * Returns false unless the legacy meta policy is in use. Otherwise it returns true when a
	 * download happened after the last full refresh, or when 5 minutes have passed since it. Every
	 * true result also moves the refresh time to now.
	 */
	private boolean timeToResetCaches() {
		// 1000 * 60 * 5 = 300000 ms, which is 5 minutes.
		final long PULSE_TIME_TO_PURGE_CACHES = 1000 * 60 * 5;
		if (!UpdateSitesCacheService.getInstance().useLegacyMetaPolicy())
			return false;
		
		// access to lastFullMetaRefresh is not synchronized, so a purge may start more than once
		if (UpdateSitesCacheService.getTimeOfLastDownload() > lastFullMetaRefresh) {
			lastFullMetaRefresh = System.currentTimeMillis();
			return true;
		}
		
		if (System.currentTimeMillis() > (lastFullMetaRefresh + PULSE_TIME_TO_PURGE_CACHES)) {
			lastFullMetaRefresh = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/**
	 * -1 means no full refresh yet, so the first legacy-policy call to timeToResetCaches always
	 * returns true. The field is static, so every instance shares one refresh clock.
	 */
	private static long lastFullMetaRefresh = -1;

	private void enableDirectHostContributorIfNeeded(ClientBlueprint blueprint) {
		// check if we need to bypass some hosts
		final Set<String> hosts = getHostsToBypass(blueprint);
		// The contributor is installed only if no direct-hosts delegate exists yet. When one is
		// already registered, this blueprint's hosts are not added.
		if (!hosts.isEmpty()) {
			if (!CommunicationsServices.hasDirectHostsDelegate()) {
				setupDirectHosts(hosts);
			}
		}
	}

	private void setupDirectHosts(final Set<String> hosts) {
		CommunicationsServices.setDirectHostsContributor(new IDirectHostsContributor() {
			@Override
			public boolean isDirectHost(String host) {
				// An IP address is first mapped to a host name when a lookup succeeds. A literal
				// IP in the bypass list then matches only if no name is found for it.
				String hostname = IPHostnameLookup.getHostNameForIP(host);
				if (hostname != null) {
					host = hostname;
				}
				return hosts.contains(host);
			}
		});
	}
	 
	/**
	 * Returns the union of bypass hosts from the base, dynamic, shared and personal scopes. The
	 * result is empty, never null, when none are set.
	 */
	public static Set<String> getHostsToBypass(ClientBlueprint blueprint) {
		Set<String> hosts = new HashSet<String>();
		hosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.BASE)));
		hosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.DYNAMIC)));
		hosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.SHARED)));
		hosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.PERSONAL)));
		return hosts;
	}
	
	private static Set<String> getHosts(ClientBlueprintProperties props) {
		if (props == null)
			return new HashSet<String>();
		
		Set<String> hosts = new HashSet<String>();
		String list = props.getProperty(BYPASS_PROPERTY);
		if (list == null) {
			return hosts;
		}
		// Items are split on commas without trimming, so "a, b" yields "a" and " b". Empty items
		// from doubled commas are dropped.
		String[] items = list.split(LIST_SEPARATOR);
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			if (item != null && item.length() > 0)
				hosts.add(item);
		}
		return hosts;
	}
	
	/**
	 * Only the first properties requirement in each scope's sort order is used. Null means the
	 * scope has none.
	 */
	private static ClientBlueprintProperties getProperties(ClientBlueprint blueprint, ClientBlueprintRequirementScope scope) {
		ClientBlueprintProperties props = null;
		SortedSet<ClientBlueprintRequirement> requirements = (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint.getRequirementsByScope(scope);
		for (ClientBlueprintRequirement requirement : requirements) {
			if ((Object) requirement instanceof ClientBlueprintProperties) {
				props = (ClientBlueprintProperties) (Object) requirement;
				break;
			}
		}
		return props;
	}
	
	/**
	 * Looks for the root IU in order: an IU property marking the blueprint root, the same marker
	 * as a profile-level IU property, an IU whose id equals the profile id, then any IU whose id
	 * starts with the Pulse profile prefix. Throws a RuntimeException when all four find nothing.
	 */
	public static IInstallableUnit getProfileIU(final IProfile profile) {
		// first look for IU marked with root profile IU
		IQueryResult<IInstallableUnit> result = profile.query(new MatchQuery() {

			public boolean isMatch(Object candidate) {
				if (!(candidate instanceof IInstallableUnit))
					return false;

				IInstallableUnit iu = (IInstallableUnit) candidate;
				if ("com.poweredbypulse.blueprint-root-iu" == null) //$NON-NLS-1$
					return true;

				String result = iu
						.getProperty("com.poweredbypulse.blueprint-root-iu"); //$NON-NLS-1$
				return Boolean.toString(true).equals(result);
			}
		}, new NullProgressMonitor());

		// With several matches, whichever the result iterator yields first is returned.
		if (!result.isEmpty())
			return result.iterator().next();

		result = profile.query(new MatchQuery() {

			public boolean isMatch(Object candidate) {
				if (!(candidate instanceof IInstallableUnit))
					return false;

				IInstallableUnit iu = (IInstallableUnit) candidate;
				if ("com.poweredbypulse.blueprint-root-iu" == null) //$NON-NLS-1$
					return true;

				String result = profile.getInstallableUnitProperty(iu,
						"com.poweredbypulse.blueprint-root-iu"); //$NON-NLS-1$
				return Boolean.toString(true).equals(result);
			}
		}, new NullProgressMonitor());

		if (!result.isEmpty())
			return result.iterator().next();

		// then look for IU that matches profile id
		IQueryResult<IInstallableUnit> query = profile.query(QueryUtil
				.createIUQuery(profile.getProfileId()),
				new NullProgressMonitor());
		if (!query.isEmpty()) {
			return (IInstallableUnit) query.iterator().next();
		}

		// else look for IU from Pulse
		query = profile.query(new MatchQuery() {

			public boolean isMatch(Object candidate) {
				if (!(candidate instanceof IInstallableUnit))
					return false;
				IInstallableUnit iu = (IInstallableUnit) candidate;
				return iu.getId().startsWith(
						"com.poweredbypulse.profile-"); //$NON-NLS-1$
			}
		}, new NullProgressMonitor());

		if (query.isEmpty()) {
			throw new RuntimeException("Could not locate root IU for " + profile.getProfileId()); //$NON-NLS-1$
		}

		if (!query.isEmpty()) {
			return (IInstallableUnit) query.iterator().next();
		}

		return null;
	}
	
	/**
	 * "0.0.0" stands for both a missing profile and a missing or empty pulse.version property.
	 */
	public String getLastVersion(ClientBlueprint blueprint) {
		IProfile profile = getProfile(blueprint);
		if (profile == null)
			return "0.0.0"; //$NON-NLS-1$
		
		String v = profile.getProperty("pulse.version"); //$NON-NLS-1$
		if (v == null || v.length() == 0)
			return "0.0.0"; //$NON-NLS-1$
		else
			return v;
	}

	/**
	 * Returns the first profile marked pulse.install.profile, or null when there is no registry or
	 * no marked profile.
	 */
	public static IProfile getLauncherProfile() {
		IProfileRegistry r = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		if (r == null)
			// no profile registry available
			return null;
		
		IProfile[] profiles = r.getProfiles();
		if (null != profiles) {
			for (IProfile profile : profiles) {
				String property = profile.getProperty("pulse.install.profile"); //$NON-NLS-1$
				if ("true".equals(property)) {//$NON-NLS-1$
					return profile;
				}
			}
		}
		return null;
	}
	
	/**
	 * Null means no launcher profile was found, and a warning is logged.
	 */
	public static String getCurrentInstallDirectory(String bundleId, String version) {
		IProfile profile = getLauncherProfile();
		if (profile == null) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
					"Could not determine current install directory.  Run the installer."); //$NON-NLS-1$
			return null;
		} else {
			return profile
					.getProperty(IProfile.PROP_INSTALL_FOLDER);
		}
	}
	
	
}

package com.privavik.pulse2.client.common.p2;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.common.util.PulseURIUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.PropertyOperand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;

@SuppressWarnings("restriction")
public class P2Bridge {
	/**
	 * Static, so one lookup is shared by every P2Bridge instance.
	 */
	private static EnvironmentInfo info;

	private void updatePlanForOneMetaPropertyUpdatesIfNeeded(IProvisioningPlan plan) {
		Operand[] operands = P2Accessor.ProvisioningPlan_getOperands(plan);
		for (Operand operand : operands) {
			if (operand instanceof InstallableUnitOperand) {
				InstallableUnitOperand iuOperand = (InstallableUnitOperand) operand;
				// second() is the IU as it will be after the operand runs. It is null when the
				// operand removes the IU, and such operands are skipped.
				IInstallableUnit iu = (IInstallableUnit) iuOperand.second();
				if (iu != null) {
					// Only the first IU whose id starts with "pulse.onemeta." is handled. The
					// return below stops the scan, so its property operands are appended once per
					// plan.
					if (iu.getId().startsWith("pulse.onemeta.")) {
						// The plan's operands come back as an array, so they are copied into a
						// growable list before the property operands are appended. The list then
						// replaces the plan's operands as a whole.
						ArrayList<Operand> list = new ArrayList<Operand>(Arrays.asList(operands));
						addPropertyIfNeeded(list, iu, plan.getProfile(), "com.privavik.pulse.installer.version.public");
						addPropertyIfNeeded(list, iu, plan.getProfile(),
								"com.privavik.pulse.installer.version.internal");
						P2Accessor.ProvisioningPlan_setOperands(plan, list);
						return;
					}
				}
			}
		}
	}

	private void addPropertyIfNeeded(List<Operand> operands, IInstallableUnit iu, IProfile profile, String key) {
		String newval = iu.getProperty(key);
		String oldval = null;
		if (profile != null) {
			oldval = profile.getProperty(key);
		}
		// An operand is added only when the IU defines the key and its value differs from the
		// profile's. With no profile, oldval stays null, so any non-null value is added.
		if (newval != null && !newval.equals(oldval)) {
			operands.add(new PropertyOperand(key, oldval, newval));
		}
	}

	/**
	 * A bundle that is installed or resolved but not started counts as not being in the explorer.
	 */
	private boolean isInExplorer() {
		Bundle explorer = Platform.getBundle("com.privavik.pulse2.tools.explorer.ui");
		if (explorer != null && explorer.getState() == Bundle.ACTIVE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the current date into configuration/.refresh-dropins under the profile's install
	 * folder. This happens only when the dropins reconciler IU is in the profile. An IOException
	 * is logged as a warning and not rethrown.
	 */
	public void resetDropinsTimestamps(IProfile profile) {
		Logger log = Logger.getLogger("com.privavik.pulse2.client.common.exec");
		IProfileRegistry profileRegistry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
		// The profile is read again from the registry by its ID. Both the query and the install
		// folder use the registry's copy, not the argument.
		IProfile profileProfile = profileRegistry.getProfile(profile.getProfileId());

		IQueryResult<IInstallableUnit> result = profileProfile.query(
				QueryUtil.createIUQuery("org.eclipse.equinox.p2.reconciler.dropins"), new NullProgressMonitor());
		if (result.isEmpty()) {
			log.log(Level.INFO, "Bypassing flag to indicate drop-ins refresh; no drop-ins bundle in profile");
			return;
		}

		log.log(Level.INFO, "Setting flag to indicate drop-ins refresh; found drop-ins bundle in profile");
		try {
			String location = profileProfile.getProperty(IProfile.PROP_INSTALL_FOLDER);
			File ddFile = new File(location, "configuration/.refresh-dropins");
			FileOutputStream fos = new FileOutputStream(ddFile);
			try {
				Date d = new Date();
				String str = d.toString();

				fos.write(str.getBytes());
				fos.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			log.log(Level.WARNING, "Could not set refresh flag for drop-ins in the profile", e);
		}
	}

	private void dumpOperations(ProvisioningPlan plan) {
		Logger log = Logger.getLogger("com.privavik.pulse2.client.common.exec");
		// A TreeSet sorts the lines and drops identical operand strings, so the logged count is
		// the number of distinct strings.
		Set<String> tmp = new TreeSet<String>();
		for (Operand o : plan.getOperands()) {
			tmp.add(o.toString());
		}
		StringBuffer msg = new StringBuffer("The following operands are to be performed: (");
		msg.append(tmp.size()).append(" operands)");
		for (String item : tmp) {
			msg.append('\n');
			msg.append(item);
		}

		log.log(Level.INFO, msg.toString());
	}

	/**
	 * Installed means only that lookupProfile returned a profile. The profile's contents are not
	 * checked.
	 */
	public boolean isInstalled(ClientBlueprint blueprint) {
		IProfile profile = lookupProfile(blueprint);
		if (profile != null) {
			return true;
		} else {
			return false;
		}
	}

	public static URI[] getMetadataRepositories(Set<ClientBlueprintRequirement> requirements, ClientCatalog catalog) {
		List<URI> repositories = new ArrayList<URI>();
		Set<URI> processed = new HashSet<URI>();
		for (ClientBlueprintRequirement req : requirements) {
			if (req instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) req;
				if (updateSite.isMetadata()) {
					URI uri = updateSite.getUpdateSiteURI();
					uri = PulseURIUtil.normalize(uri);
					try {
						// Dedupe uses the normalized URI, while the list receives the
						// hostname-replaced form. The URI is marked processed before replacement,
						// so one that fails is logged and never retried for a later requirement.
						if (!processed.contains(uri)) {
							processed.add(uri);
							repositories.add(HostnameReplacementServices.replaceHostnameIfNeeded(uri));
						}
					} catch (Throwable e) {
						Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
								"Unable to process metadata " + URIUtil.toUnencodedString(uri), e);
					}
				}
			}
			if (req instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) req;
				ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
				if (catalogSoftware == null) {
					if (catalog != null) {
						catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
					}
				}
				// Software found neither in the resolve cache nor in the catalog is skipped here,
				// whereas getRequiredCapabilities throws for the same case.
				if (catalogSoftware == null)
					continue;
				// save it for quick retrieval later
				software.markSoftwareInResolve(catalogSoftware);
				// The processed set is shared with the update-site branch, so a catalog URI that
				// matches an explicit update site is added only once.
				for (URI all : catalogSoftware.getUpdateSiteURIs()) {
					all = PulseURIUtil.normalize(all);
					if (processed.contains(all))
						continue;
					processed.add(all);
					try {
						repositories.add(HostnameReplacementServices.replaceHostnameIfNeeded(all));
					} catch (Throwable e) {
						Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
								"Unable to process metadata " + all, e);
					}
				}
			}
		}

		return repositories.toArray(new URI[repositories.size()]);
	}

	public static URI[] getArtifactRepositories(Set<ClientBlueprintRequirement> requirements, ClientCatalog catalog) {
		List<URI> repositories = new ArrayList<URI>();
		Set<URI> processed = new HashSet<URI>();
		for (ClientBlueprintRequirement req : requirements) {
			if (req instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) req;
				if (updateSite.isArtifacts()) {
					URI uri = updateSite.getUpdateSiteURI();
					uri = PulseURIUtil.normalize(uri);
					try {
						if (!processed.contains(uri)) {
							processed.add(uri);
							repositories.add(HostnameReplacementServices.replaceHostnameIfNeeded(uri));
						}
					} catch (Throwable e) {
						Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
								"Unable to process metadata " + URIUtil.toUnencodedString(uri), e);
					}
				}
			}
			if (req instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) req;
				ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
				if (catalogSoftware == null && catalog != null)
					catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
				if (catalogSoftware == null)
					continue;
				// save it for quick retrieval later
				software.markSoftwareInResolve(catalogSoftware);
				for (URI all : catalogSoftware.getUpdateSiteURIs()) {
					all = PulseURIUtil.normalize(all);
					if (processed.contains(all))
						continue;
					processed.add(all);
					try {
						repositories.add(HostnameReplacementServices.replaceHostnameIfNeeded(all));
					} catch (Throwable e) {
						Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
								"Unable to process metadata " + all, e);
					}
				}
			}
		}

		// also use the launcher base directory when it holds an artifact repository
		boolean auto = false;
		// The launcher base directory is appended last and bypasses the processed set. It counts
		// only when an artifacts.xml file sits directly inside it.
		if (new File(PulseClientPaths.getInstance().getActualLauncherBaseDirectory(), "artifacts.xml").exists()) {
			repositories.add(
					PulseURIUtil.normalize(PulseClientPaths.getInstance().getActualLauncherBaseDirectory().toURI()));
			auto = true;
			if (!auto) {
				Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO,
						"Unable to detect the explorer's cache directory; skipping download optimization");
			}
		}

		return repositories.toArray(new URI[repositories.size()]);
	}

	public static IRequirement[] getRequiredCapabilities(IClientBlueprintMeta metadata) throws CoreException {
		ClientCatalog catalog = null;
		// A catalog is looked up only for a positive realm ID. Otherwise null is passed on, so
		// every required or related software must already be in its resolve cache.
		if (metadata.getRealmID() > 0) {
			catalog = ClientCatalogServices.getCatalogForBlueprint(metadata);
		}
		return getRequiredCapabilities(metadata, catalog);
	}

	public static IRequirement[] getRequiredCapabilities(IClientBlueprintMeta metadata, ClientCatalog catalog) {
		Set<ClientBlueprintRequirement> mergedRequirements = metadata.getMergedRequirements(false);
		// A HashSet collapses equal requirements contributed by different blueprint entries.
		Set<IRequirement> reqcaps = new HashSet<>();
		for (ClientBlueprintRequirement blueprintreq : mergedRequirements) {
			getRequiredCapabilities(blueprintreq, metadata, reqcaps, catalog);
		}
		return reqcaps.toArray(new IRequirement[reqcaps.size()]);
	}

	public static void getRequiredCapabilities(ClientBlueprintRequirement requirement, IClientBlueprintMeta metadata,
			Set<IRequirement> reqcaps, ClientCatalog catalog) {
		if (requirement instanceof ClientBlueprintRequiredCapability) {
			ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
			reqcaps.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
					capability.getOmniRange(), capability.getFilter(), capability.isOptional(), capability.isMultiple(),
					true));
		}
		if (requirement instanceof ClientBlueprintRequiredSoftware) {
			ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) requirement;
			ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
			// catalog may be null here. Software that is not already in the resolve cache then
			// cannot be looked up.
			if (catalogSoftware == null)
				catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
			if (catalogSoftware == null)
				throw new IllegalStateException("Required software could not be found in the catalog: "
						+ software.getCatalogSoftwareID() + "_" + software.getOmniRange());
			// save it for quick retrieval later
			software.markSoftwareInResolve(catalogSoftware);
			Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities = catalogSoftware
					.getRequiredCapabilities();
			for (ClientCatalogSoftwareRequiredCapability capability : requiredCapabilities) {
				reqcaps.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
						capability.getOmniRange(), capability.getFilter(), capability.isOptional(),
						capability.isMultiple(), true));
			}
		}
		if (requirement instanceof ClientBlueprintRelatedSoftware) {
			ClientBlueprintRelatedSoftware software = (ClientBlueprintRelatedSoftware) requirement;
			ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
			if (catalogSoftware == null) {
				catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
			}
			if (catalogSoftware == null) {
				throw new IllegalStateException(
						"Required software could not be found in the catalog: " + software.getCatalogSoftwareID());
			}
			// save it for quick retrieval later
			software.markSoftwareInResolve(catalogSoftware);
			ClientCatalogSoftwareRequiredCapability capability = catalogSoftware
					.getOptionalCapability(software.getNamespace(), software.getName());
			if (capability != null) {
				reqcaps.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
						capability.getOmniRange(), capability.getFilter(), capability.isOptional(),
						capability.isMultiple(), true));
			}
		}
		if (requirement instanceof ClientBlueprintTouchpointData) {
			ClientBlueprintTouchpointData touchpointData = (ClientBlueprintTouchpointData) requirement;

			// This id must stay identical to the one built in createTouchpointIUs, or the
			// requirement finds no IU. For example, primary ID "a.b" with touchpoint type "native"
			// gives "config.a.b.native". The range [v, v] pins the exact blueprint version.
			String id = "config." + metadata.getPrimaryID() + "." + touchpointData.getTouchpointType();
			reqcaps.add(MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", id,
					new VersionRange(metadata.getOmniVersion(), true, metadata.getOmniVersion(), true), null, false,
					false));
		}
	}

	public IInstallableUnit[] getIUs(LauncherUser user, IClientBlueprintMeta meta, IProgressMonitor monitor,
			boolean markAsSingleton, ProvisioningContext context, IProfile lockedProfile) throws CoreException {
		ClientCatalog catalog = null;
		if (meta.getRealmID() > 0) {
			catalog = ClientCatalogServices.getCatalogForBlueprint(meta);
		}
		return getIUs(user, meta, monitor, markAsSingleton, context, lockedProfile, catalog);
	}

	public IInstallableUnit[] getIUs(LauncherUser user, IClientBlueprintMeta meta, IProgressMonitor monitor,
			boolean markAsSingleton, ProvisioningContext context, IProfile lockedProfile, ClientCatalog catalog) {
		List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();

		// create profile IU
		String profileID = getDefaultProfileID(user, meta);
		ArrayList<IRequirement> reqs = new ArrayList<IRequirement>(
				Arrays.asList(getRequiredCapabilities(meta, catalog)));
		// The profile IU is always created as a singleton, since true is passed for isSingleton.
		// It requires every capability gathered from the blueprint.
		ius.add(createIU(profileID, MessageFormat.format("{0} (Profile)", meta.getBranding().getTitle()),
				meta.getOmniVersion(), null, reqs, null, new HashMap<String, String>(), ITouchpointType.NONE, null,
				true, markAsSingleton));

		createTouchpointIUs(meta, meta.getOmniVersion(), ius);

		// The generated IUs exist in no repository, so the context has to carry them for the
		// planner to see them.
		context.setExtraInstallableUnits(ius);
		return ius.toArray(new IInstallableUnit[ius.size()]);
	}

	/**
	 * Builds one IU per touchpoint-data entry. Each uses the id and version that
	 * getRequiredCapabilities requires for it.
	 */
	private void createTouchpointIUs(IClientBlueprintMeta metadata, Version version, List<IInstallableUnit> ius) {
		// create the blueprint's touchpoint data
		SortedSet<ClientBlueprintRequirement> reqs = metadata.getMergedRequirements(false);
		for (ClientBlueprintRequirement req : reqs) {
			if (req instanceof ClientBlueprintTouchpointData) {
				ClientBlueprintTouchpointData touchpointData = (ClientBlueprintTouchpointData) req;

				String id = "config." + metadata.getPrimaryID() + "." + touchpointData.getTouchpointType();

				InstallableUnitDescription desc = new MetadataFactory.InstallableUnitDescription();
				desc.setId(id);

				// mark the IUs generated here
				desc.setProperty(IInstallableUnit.PROP_NAME, "Configuration Metadata");
				desc.setProperty("com.privavik.pulse2.generated.meta", "true");

				desc.setVersion(version);
				desc.setTouchpointType(MetadataFactory.createTouchpointType(touchpointData.getTouchpointType(),
						Version.parseVersion("1.0.0")));
				desc.setCapabilities(
						new IProvidedCapability[] { MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu", id, version) });
				desc.setSingleton(true);

				Map<String, String> phases = new HashMap<>();
				SortedSet<String> touchpointPhases = touchpointData.getPhases();
				// Actions within a phase are joined by ';', so ["a", "b"] becomes "a;b". A phase
				// with no actions maps to "".
				for (String phase : touchpointPhases) {

					StringBuffer actions = new StringBuffer();
					List<String> phaseOps = touchpointData.getActionsByPhase(phase);
					for (String action : phaseOps) {
						if (actions.length() > 0) {
							actions.append(';');
						}
						actions.append(action);
					}

					phases.put(phase, actions.toString());
				}
				desc.addTouchpointData(MetadataFactory.createTouchpointData(phases));

				ius.add(MetadataFactory.createInstallableUnit(desc));
			}
		}
	} 

	public IInstallableUnit createIU(String id, String name, Version version, String filter,
			List<IRequirement> requirements, IProvidedCapability capabilities[], Map<String, String> properties,
			ITouchpointType touchType, ITouchpointData touchData, boolean isSingleton, boolean isRoot) {

		InstallableUnitDescription desc = new MetadataFactory.InstallableUnitDescription();
		desc.setId(id);
		desc.setVersion(version);
		desc.setFilter(filter);
		desc.setProperty(IInstallableUnit.PROP_NAME, name);
		desc.setProperty("org.eclipse.equinox.p2.type.group", "true");
		desc.setProperty("com.poweredbypulse.blueprint-root-iu", "true");
		desc.setProperty("org.eclipse.equinox.p2.type.root", "true");

		IProvidedCapability[] all;
		// Slot 0 always holds the IU's own id capability, and caller capabilities are shifted up
		// by one. Two supplied capabilities give an array of length 3.
		if (capabilities == null) {
			all = new IProvidedCapability[1];
		} else {
			all = new IProvidedCapability[capabilities.length + 1];
		}
		all[0] = MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, version);
		if (capabilities != null)
			System.arraycopy(capabilities, 0, all, 1, capabilities.length);
		desc.setCapabilities(all);

		// Caller properties are applied after the fixed ones, so a caller key overwrites a fixed
		// key of the same name.
		for (String key : properties.keySet()) {
			desc.setProperty(key, properties.get(key));
		}

		// The touchType argument set further down replaces this type. The configure and
		// unconfigure entries added here remain as touchpoint data either way.
		desc.setTouchpointType(MetadataFactory.createTouchpointType("eclipse", Version.parseVersion("1.0.0")));

		Hashtable<String, String> touchpoint = new Hashtable<String, String>();
		touchpoint.put("configure", "");
		touchpoint.put("unconfigure", "");
		desc.addTouchpointData(MetadataFactory.createTouchpointData(touchpoint));

		// VersionRange.emptyRange matches no version, so this descriptor names no older IU as one
		// this IU updates.
		desc.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, VersionRange.emptyRange, IUpdateDescriptor.NORMAL, "Update"));
		// Every element must be an IRequiredCapability, or toArray throws ArrayStoreException.
		desc.setRequiredCapabilities(requirements.toArray(new IRequiredCapability[requirements.size()]));

		desc.setTouchpointType(touchType);
		if (touchData != null)
			desc.addTouchpointData(touchData);

		desc.setSingleton(isSingleton);
		return MetadataFactory.createInstallableUnit(desc);
	}

	/**
	 * Returns "" when no EnvironmentInfo service is available.
	 */
	public String getDefaultNL() {
		if (getEnvironmentInfo() != null) {
			return info.getNL();
		} else {
			return "";
		}
	}

	/**
	 * This is a lazy cache shared by all instances. A null result is not stored as final, so the
	 * service lookup is repeated on the next call.
	 */
	private static EnvironmentInfo getEnvironmentInfo() {
		if (info == null) {
			info = (EnvironmentInfo) P2Provider.service(EnvironmentInfo.class);
		}
		return info;
	}

	public String getDefaultEnvironments(IClientBlueprintMeta metadata) {
		// An explicit target environment on the blueprint always wins over the running platform.
		if (metadata.getTargetEnvironment() != null) {
			return metadata.getTargetEnvironment();
		}
		if (getEnvironmentInfo() != null) {
			// Under carbon, the arch is forced to ppc only when the blueprint property is exactly
			// "true".
			if ("carbon".equals(info.getWS())) {
				ClientBlueprintProperties props = (ClientBlueprintProperties) metadata
						.getMergedRequirement(ClientBlueprintProperties.class);
				if (props != null && "true".equals(props
						.getProperty("com.privavik.pulse.common.blueprint.resolve.ppc.on.carbon"))) {
					return "osgi.os=" + info.getOS() + ",osgi.ws=carbon,osgi.arch=ppc";
				}
			}
			// For example, this yields "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64". It returns ""
			// when the environment service is missing.
			return "osgi.os=" + info.getOS() + ",osgi.ws=" + info.getWS() + ",osgi.arch=" + info.getOSArch();
		} else {
			return "";
		}
	}
}

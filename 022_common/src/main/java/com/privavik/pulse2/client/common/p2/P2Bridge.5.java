package com.privavik.pulse2.client.common.p2;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;
import com.privavik.pulse2.client.common.provisioning.internal.Activator;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

/**
 * Functionality to interact with p2 metadata.
 */
public class P2Bridge {

	/** The local environment. */
	private final ILocalEnvironment localEnvironment;

	/** The system environment info. */
	private static EnvironmentInfo info = null;

	public LauncherProvisioningPlan validateUpdates(LauncherUser user, ClientBlueprint blueprint,
			Set<SoftwareUpdate> items, IProgressMonitor monitor)
			throws CoreException {

		// Sets are used so that the same IU listed by several updates enters the request only
		// once.
		Set<IInstallableUnit> ius2Remove = new HashSet<IInstallableUnit>();
		Set<IInstallableUnit> ius2Add = new HashSet<IInstallableUnit>();

		for (SoftwareUpdate update : items) {
			switch (update.getType()) {
			case NEW:
				ius2Add.add(update.getNewIU());
				break;
			case REMOVED:
				ius2Remove.add(update.getOldIU());
				break;
			// An update is modelled as removing the old IU and adding the new one.
			case UPDATED:
				ius2Add.add(update.getNewIU());
				ius2Remove.add(update.getOldIU());
				break;
			// Any other update type aborts before a provisioning context is built.
			default:
				throw new CoreException(
						CommonExecActivator.createErrorStatus("Unsupported update type: " + update.getType()));
			}
		}
		
		ProvisioningContext context = getProvisioningContext(user, blueprint,
				monitor);

		IProfile profile = blueprint.getProfile();
		IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(profile);

		// The profile IU is re-added and marked as a root, so the planner keeps it installed
		// alongside the changes.
		IInstallableUnit profileIU = getProfileIU(profile);

		addRootIUProperties(request, profileIU);

		request.add(profileIU);
		if (!ius2Remove.isEmpty()) {
			request.removeAll(ius2Remove);
		}
		if (!ius2Add.isEmpty()) {
			request.addAll(ius2Add);
		}

		IProvisioningPlan plan = getProvisioningPlan(request, context, monitor);
		IStatus status = plan.getStatus();
		// Severity ERROR or CANCEL aborts here. Warnings and infos pass through, so a plan that
		// only carries warnings still becomes a LauncherProvisioningPlan.
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			System.out.println(status.getMessage());
			IStatus[] kids = status.getChildren();
			if (kids != null) {
				for (IStatus kid : kids) {
					System.out.println(kid);
				}
			}
			throw new CoreException(status);
		}

		// The profile must carry an install folder property. A null value makes new File throw
		// NullPointerException.
		File _targetInstallFolder = new File(
				profile.getProperty(IProfile.PROP_INSTALL_FOLDER));

		return new LauncherProvisioningPlan(this, user, plan, LauncherOperation.UPDATE_LAUNCH, blueprint,
				items, _targetInstallFolder,
				this.localEnvironment.getDefaultCacheDirectory(),
				false);
	}
	
	/**
	 * Adds the needed properties to the given IU.
	 * 
	 * @param request
	 *            the request
	 * @param iu
	 *            the iu
	 */
	private void addRootIUProperties(IProfileChangeRequest request, IInstallableUnit iu) {
		// Both properties are needed: the first marks a p2 root, the second marks the blueprint
		// root IU.
		request.setInstallableUnitProfileProperty(iu,
				"org.eclipse.equinox.p2.type.root", "true");
		request.setInstallableUnitProfileProperty(iu,
				"com.poweredbypulse.blueprint-root-iu", "true");
	}
	
	/**
	 * Creates a provisioning plan.
	 * 
	 * @param request
	 *            the request
	 * @param context
	 *            the context
	 * @param monitor
	 *            the monitor
	 * @return the provisioning plan
	 */
	public static IProvisioningPlan getProvisioningPlan(
			IProfileChangeRequest request, ProvisioningContext context,
			IProgressMonitor monitor) {

		// ensure the environment info is loaded
		if (info == null)
			getEnvironmentInfo();

		Collection<IInstallableUnit> newIUs = request.getAdditions();
		// Pre-validation runs only when the request adds IUs. A removal-only request goes straight
		// to the planner.
		if (newIUs != null && newIUs.size() > 0) {
			IProfile profile = P2Accessor.IProfileChangeRequest_getProfile(request);
			IStatus rc = validateDependencies(newIUs, context, profile);
			// A failed check returns a plan carrying the error status instead of throwing, so
			// callers must inspect plan.getStatus().
			if (!rc.isOK())
				return new ProvisioningPlan(rc, profile, context, null);
		}

		// Labels from the planner are suppressed so it cannot overwrite the caller's task names.
		SubMonitor progress = SubMonitor.convert(monitor).newChild(100,
				SubMonitor.SUPPRESS_ALL_LABELS);

		@SuppressWarnings("restriction")
		IPlanner planner = P2Provider.service(IPlanner.class);
		return planner.getProvisioningPlan(request, context, progress);
	}

	/**
	 * Creates a provisioning plan.
	 * 
	 * @param request
	 *            the request
	 * @param context
	 *            the context
	 * @param monitor
	 *            the monitor
	 * @return the provisioning plan
	 */
	public static IProvisioningPlan getOfflineProvisioningPlan(
			IProfileChangeRequest request, IInstallableUnit[] localIUs, ProvisioningContext context,
			IProgressMonitor monitor) {

		// ensure the environment info is loaded
		if (info == null)
			getEnvironmentInfo();

		Collection<IInstallableUnit> newIUs = request.getAdditions();
		if (newIUs != null && newIUs.size() > 0) {
			IProfile profile = P2Accessor.IProfileChangeRequest_getProfile(request);
			// Unlike validateDependencies, only the supplied localIUs can satisfy a requirement.
			// Neither the profile nor the repositories are consulted.
			IStatus rc = validateDependenciesOnly(newIUs, localIUs, context, profile);
			if (!rc.isOK())
				return new ProvisioningPlan(rc, profile, new Operand[0], context, null);
		}
		SubMonitor progress = SubMonitor.convert(monitor).newChild(100,
				SubMonitor.SUPPRESS_ALL_LABELS);

		@SuppressWarnings("restriction")
		IPlanner planner = P2Provider.service(IPlanner.class);
		return planner.getProvisioningPlan(request, context, progress);
	}

	/**
	 * Validate dependencies.
	 * 
	 * @param newIUs
	 *            the new i us
	 * @param context
	 *            the context
	 * @param profile
	 *            the profile
	 * @return the validation status
	 */
	@SuppressWarnings("restriction")
	private static IStatus validateDependencies(
			Collection<IInstallableUnit> newIUs, ProvisioningContext context, IProfile profile) {
		List<IStatus> status = new ArrayList<IStatus>();

		IQueryResult<IInstallableUnit> query = profile.query(QueryUtil
				.createIUAnyQuery(), new NullProgressMonitor());
		List<IInstallableUnit> installableUnits = new ArrayList<IInstallableUnit>(query.toSet());
		if (context.getExtraInstallableUnits() != null) {
			for (IInstallableUnit iu : context.getExtraInstallableUnits()) {
				installableUnits.add(iu);
			}
		}
		// The candidate pool is the profile's IUs plus the context's extra IUs, passed through the
		// planner's gathering step. This lets a requirement be met by anything already installed
		// or reachable through the context.
		IInstallableUnit[] ius = P2Accessor.SimplePlanner_gatherAvailableInstallableUnits(
				(SimplePlanner) P2Provider.service(IPlanner.class),
				installableUnits.toArray(new IInstallableUnit[installableUnits.size()]),
				context, new NullProgressMonitor());
		Dictionary<String, String> capabilityFilterMap = new Hashtable<String, String>();
		capabilityFilterMap.put("osgi.os", Platform.getOS());
		capabilityFilterMap.put("osgi.ws", Platform.getWS());
		capabilityFilterMap.put("osgi.arch", Platform.getOSArch());

		for (IInstallableUnit newIU : newIUs) {
			@SuppressWarnings("unchecked")
			Collection<IRequirement> requires = newIU.getRequirements();
			for (IRequirement require : requires) {
				// Only IRequiredCapability requirements are validated. Any other IRequirement kind
				// is left to the planner.
				if (!(require instanceof IRequiredCapability)) {
					continue;
				}
				IRequiredCapability cap = (IRequiredCapability) require;
				// Requirements with no filter are always checked. Filtered ones are checked only
				// when the filter matches this platform's os, ws and arch. A requirement for
				// another platform is therefore never reported as missing.
				if (cap.getFilter() == null
						|| Activator.createFilter(
								P2Provider.getLDAPString(cap.getFilter())).match(
								capabilityFilterMap) == true) {

					// look for a dependency
					boolean foundDependency = false;
					for (IInstallableUnit iu : ius) {
						if (iu.satisfies(cap)) {
							foundDependency = true;
							break;
						}
					}

					if (!foundDependency) {
						// This namespace marks a requirement on a specific IU, so the message
						// names the unit. Other namespaces are reported as namespace/name.
						if ("org.eclipse.equinox.p2.iu".equals(cap
								.getNamespace())) {
							status.add(new Status(Status.ERROR,
									"com.privavik.pulse2.client.common.exec",
									"Could not locate installable unit: " //$NON-NLS-1$
											+ cap.getName()
											+ " "
											+ cap.getRange()));
						} else {
							status.add(new Status(Status.ERROR,
									"com.privavik.pulse2.client.common.exec",
									"Could not locate required capability: " //$NON-NLS-1$
											+ cap.getNamespace()
											+ "/" + cap.getName() + " " //$NON-NLS-1$ //$NON-NLS-2$
											+ cap.getRange()));
						}
					}
				}
			}
		}

		// The repository details below are collected only when something is missing, so a
		// successful check costs no repository queries.
		if (status.isEmpty()) {
			return Status.OK_STATUS;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("Could not find needed capabilities");

        URI[] metaDataRepositories = P2Accessor.ProvisioningContext_getMetadataRepositories(context);
        // Sorting keeps the repository listing in the report in a stable order from run to run.
        Arrays.sort(metaDataRepositories);
        MetadataRepositoryManager mr = (MetadataRepositoryManager) P2Provider
                .service(IMetadataRepositoryManager.class);
        for (URI uri : metaDataRepositories) {
            pw.print("Metadata repo: " + URIUtil.toUnencodedString(uri));
            IMetadataRepository repository = mr.getRepository(uri);
            // A repository that cannot be loaded adds its own ERROR child, so the final status
            // shows both the missing capability and the unreachable site.
            if (repository == null) {
            	status.add(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not load update site: "+URIUtil.toUnencodedString(uri), null));
            	continue;
            }
            IQueryResult<IInstallableUnit> result = repository.query(
                    P2Provider.createSimpleIUQuery(), new NullProgressMonitor());
            status.add(new Status(IStatus.INFO, "com.privavik.pulse2.client.common.exec", "Checked update site "+URIUtil.toUnencodedString(uri)+" and found " + result.toSet().size()+" installable units.", null));
            
        }

        URI[] repositories = P2Accessor.ProvisioningContext_getArtifactRepositories(context);
        Arrays.sort(repositories);
        for (URI uri : repositories) {
            pw.print("Artifact repo: " + URIUtil.toUnencodedString(uri));
        }

		Status top = new MultiStatus(
				"com.privavik.pulse2.client.common.exec",
				0,
				status.toArray(new IStatus[status.size()]),
				"This profile can not be resolved because required software could not be located.",
				null);

		// The failure is reported before it is returned. Callers receive the same MultiStatus, and
		// getProvisioningPlan wraps it in a plan rather than throwing.
		ErrorReporterService.report(ErrorReportType.RESOLVEFAILED, sw.toString(), top);
		
		return top;
	}
	
	/**
	 * Validate that all dependencies of the new IUs can be met by the given local IUs.
	 * 
	 * @param newIUs
	 *            the new i us
	 * @param localIUs
	 * 			the local i us
	 * @param context
	 *            the context
	 * @param profile
	 *            the profile
	 * @return the validation status
	 */
	@SuppressWarnings("restriction")
	private static IStatus validateDependenciesOnly(
			Collection<IInstallableUnit> newIUs, IInstallableUnit[] localIUs, ProvisioningContext context, IProfile profile) {
		List<IStatus> status = new ArrayList<IStatus>();

		IQueryResult<IInstallableUnit> query = profile.query(QueryUtil
				.createIUAnyQuery(), new NullProgressMonitor());
		List<IInstallableUnit> installableUnits = new ArrayList<IInstallableUnit>(query.toSet());
		if (context.getExtraInstallableUnits() != null) {
			for (IInstallableUnit iu : context.getExtraInstallableUnits()) {
				installableUnits.add(iu);
			}
		}
		Dictionary<String, String> capabilityFilterMap = new Hashtable<String, String>();
		capabilityFilterMap.put("osgi.os", Platform.getOS());
		capabilityFilterMap.put("osgi.ws", Platform.getWS());
		capabilityFilterMap.put("osgi.arch", Platform.getOSArch());

		for (IInstallableUnit newIU : newIUs) {
			@SuppressWarnings("unchecked")
			Collection<IRequirement> requires = newIU.getRequirements();
			for (IRequirement require : requires) {
				if (!(require instanceof IRequiredCapability)) {
					continue;
				}
				IRequiredCapability cap = (IRequiredCapability) require;
				if (cap.getFilter() == null
						|| Activator.createFilter(
								P2Provider.getLDAPString(cap.getFilter())).match(
								capabilityFilterMap) == true) {

					// look for a dependency
					boolean foundDependency = false;
					// If localIUs is empty, every applicable requirement fails.
					for (IInstallableUnit iu : localIUs) {
						if (iu.satisfies(cap)) {
							foundDependency = true;
							break;
						}
					}

					if (!foundDependency) {
						if ("org.eclipse.equinox.p2.iu".equals(cap
								.getNamespace())) {
							status.add(new Status(Status.ERROR,
									"com.privavik.pulse2.client.common.exec",
									"Could not locate installable unit: " /* LOCALIZE */ //$NON-NLS-1$
											+ cap.getName()
											+ " "
											+ cap.getRange()));
						} else {
							status.add(new Status(Status.ERROR,
									"com.privavik.pulse2.client.common.exec",
									"Could not locate required capability: " /* LOCALIZE */ //$NON-NLS-1$
											+ cap.getNamespace()
											+ "/" + cap.getName() + " " //$NON-NLS-1$ //$NON-NLS-2$
											+ cap.getRange()));
						}
					}
				}
			}
		}

		if (status.isEmpty()) {
			return Status.OK_STATUS;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		Status top = new MultiStatus(
				"com.privavik.pulse2.client.common.exec",
				0,
				status.toArray(new IStatus[status.size()]),
				"This profile can not be resolved because required software could not be located.",
				null);

		ErrorReporterService.report(ErrorReportType.RESOLVEFAILED, sw.toString(), top);
		
		return top;
	}
	
	/**
	 * Resolves through the upgrade clean plan only. It returns null when no operands are produced
	 * and rethrows the CoreException otherwise.
	 */
	public LauncherProvisioningPlan getBlueprintUnresolvedUpdate(LoginResponse response, ClientBlueprint blueprint, IProfile profile, IClientBlueprintMeta meta, Set<IMetadataRepository> repositories, IProgressMonitor monitor) throws CoreException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());

		IUCollector collector = new IUCollector();

		Operand[] operands;
		try {

			monitor.worked(70);
			operands = this.resolveDeltaUsingUpgradeCleanPlan(response, meta, progress.newChild(100), context, profile, collector, blueprint, repositories);
			monitor.worked(10);
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Was unable to resolve plan using traditional update flow, but using clean plan worked and found {0} operands",operands.length);

		} catch (CoreException e) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Was unable to resolve plan using traditional update flow nor attempting resolution using a clean plan", e);
			throw e;
		}

		// Only InstallableUnitOperand entries become SoftwareUpdates. Other operands stay in the
		// plan but are not listed as updates.
		if (operands != null && operands.length != 0) {
			Set<SoftwareUpdate> updates = new HashSet<SoftwareUpdate>();

			for (Operand op : operands) {
				if (!(op instanceof InstallableUnitOperand)) {
					continue;
				}
				updates.add(SoftwareUpdate.createUpdate((InstallableUnitOperand) op));
			}

			updates = collapseUpdates(updates);

			File installLocation = null;
			// An installed blueprint uses its existing directory, keyed by the response user or,
			// when there is none, by the last login id. A new blueprint gets the default location.
			if (blueprint.isInstalled()) {
				installLocation = getInstallDirectory(response.getUser() == null ? this.localEnvironment.getLastLoginUserId() : response.getUser().getId(), blueprint);
			} else {
				installLocation = this.localEnvironment.getDefaultProfileInstallDirectory(response.getUser(), blueprint);
			}
			ProvisioningPlan initialPlan = new ProvisioningPlan(Status.OK_STATUS, profile, operands, context, null);
			LauncherProvisioningPlan launcherPlan = new LauncherProvisioningPlan(this, response.getUser(), initialPlan, LauncherOperation.UPDATE_LAUNCH, blueprint, meta, updates, 
					installLocation, this.localEnvironment.getDefaultCacheDirectory(), false, BrandingServices.getProductId());

			return launcherPlan;
		} else {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "No blueprint updates are required, nothing to do here");
			return null;
		}

	}
	
	/**
	 * Returns null when the profile already meets every blueprint requirement and none was
	 * removed, or when resolution yields no operands.
	 */
	public LauncherProvisioningPlan getBlueprintUpdate(LauncherUser user, ClientBlueprint blueprint,
			IProgressMonitor monitor) throws CoreException {

		ProvisioningContext context = getProvisioningContext(user, blueprint,
				monitor);

		IProfile profile = blueprint.getProfile();

		IQueryResult<IInstallableUnit> profileIUS = profile.query(
				P2Provider.createSimpleIUQuery(), monitor);

		final IRequirement[] requiredCaps = getRequiredCapabilities(blueprint);

		boolean hasCapabilityRemoved = checkForRemovedCapabilities(
				requiredCaps, getProfileIU(profile));
		
		Operand[] operands = null;

		// A removed requirement forces a resolve even if everything still required is present,
		// because the obsolete IUs must be uninstalled.
		if (hasCapabilityRemoved) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Checking for updates required, some software is no longer needed");
		} else if (hasAllRequirementsMet(requiredCaps, profileIUS)) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "No updates required, no requirements have been changed (or are not already met)");
			return null;
		} else {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Not all requirements are currently met, checking for plan to update profile to latest definition");
		}
		// The incremental update plan is tried first. If the planner rejects it, the clean plan is
		// tried as a fallback.
		try {
			operands = this.resolveDeltaUsingUpdatePlan(user, blueprint, monitor,
					context, profile, profileIUS);
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Resolved plan using traditional update flow and found {0} operands",operands.length);
		} catch (CoreException e) {
			try {
				operands = this.resolveDeltaUsingCleanPlan(user,
						blueprint, monitor, context, profile,
						profileIUS);
				Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Was unable to resolve plan using traditional update flow, but using clean plan worked and found {0} operands",operands.length);
			} catch (CoreException e1) {
				Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Was unable to resolve plan using traditional update flow nor attempting resolution using a clean plan", e1);
				// Both attempts failed. The first exception from the update flow is rethrown, and
				// the clean-plan failure is only logged, so callers see why the incremental update
				// failed.
				throw e;
			}
		}

		if (operands == null || operands.length == 0) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "No blueprint updates are required, nothing to do here");
			return null;
		}
		
		Set<SoftwareUpdate> updates = new HashSet<SoftwareUpdate>();

		for (Operand op : operands) {
			if (!(op instanceof InstallableUnitOperand)) {
				continue;
			}
			updates.add(SoftwareUpdate.createUpdate((InstallableUnitOperand) op));
		}

		// The update set is collapsed before it is used, and the plan keeps the full operand list.
		updates = collapseUpdates(updates);

		File installLocation = null;
		if (blueprint.isInstalled()) {
			// A null user falls back to the last login id so that an installed blueprint can still
			// be located.
			installLocation = getInstallDirectory(user == null ? 
					this.localEnvironment.getLastLoginUserId() : 
				   user.getId(), blueprint);
		} else {
			installLocation = this.localEnvironment.getDefaultProfileInstallDirectory(user, blueprint);
		}
		ProvisioningPlan initialPlan = new ProvisioningPlan(Status.OK_STATUS, profile, operands, context, null);
		LauncherProvisioningPlan launcherPlan = new LauncherProvisioningPlan(this,user, initialPlan, LauncherOperation.UPDATE_LAUNCH, blueprint, updates,
				    installLocation,this.localEnvironment.getDefaultCacheDirectory(), false);
		
		return launcherPlan;

	}

	private boolean checkForRemovedCapabilities(final IRequirement[] requiredCaps,
			final IInstallableUnit iu) {
		// Copies the profile IU's requirements and removes every blueprint requirement, relying on
		// IRequirement equality. For example, profile {A, B} and blueprint {A, C} leaves {B}, so
		// this returns true. A blueprint that only adds requirements yields false.
		Set<IRequirement> cachedIUSpecs = new HashSet<IRequirement>(iu.getRequirements());
		cachedIUSpecs.removeAll(Arrays.asList(requiredCaps));
		return !cachedIUSpecs.isEmpty();
	}

	/** Resolves the operands that replace the profile's IUs with the blueprint's current IUs. */
	private Operand[] resolveDeltaUsingUpdatePlan(LauncherUser user, ClientBlueprint blueprint,
			IProgressMonitor monitor, ProvisioningContext context,
			IProfile profile, IQueryResult<IInstallableUnit> profileIUS)
			throws CoreException {
		IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(profile);
		// Every IU currently in the profile is removed and the blueprint's IUs are added. The
		// planner then computes the delta between the two.
		request.removeAll(profileIUS.toSet());

		IInstallableUnit[] ius = getIUs(user, blueprint, monitor, true, context, profile);
		request.addAll(Arrays.asList(ius));
		// Only the first IU returned by getIUs is marked as root, so this requires that array to
		// be non-empty. An empty array throws ArrayIndexOutOfBoundsException.
		addRootIUProperties(request, ius[0]);

		IProvisioningPlan plan = getProvisioningPlan(request, context, monitor);
		// This throws instead of returning a failed plan so that getBlueprintUpdate can fall back
		// to the clean plan.
		if (plan.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
			throw new CoreException(plan.getStatus());
		}
		return P2Accessor.ProvisioningPlan_getOperands(plan);
	}
}

/*
 * Describes one launcher run for a blueprint: the operation, the p2 provisioning plan, the
 * software updates, the install and cache directories, and branding details. The constructor
 * checks that update operations carry their updates. When the blueprint is the one this client
 * already runs, it narrows the operation. For install operations without a plan, the plan and its
 * updates are computed lazily on first use against a temporary profile that is removed afterwards.
 * getSizing runs the plan through the p2 engine on another temporary profile.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.p2.PulseSizing;
import com.privavik.pulse2.client.common.p2.PulseSizingPhaseSet;
import com.privavik.pulse2.client.common.p2.SizingUnknownException;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * The high level structures for launching from a provisioning plan
 * 
 */
public class LauncherProvisioningPlan {

	/**
	 * Filled lazily by createPlanIfNeeded for install operations; otherwise it stays as supplied,
	 * possibly null.
	 */
	protected ProvisioningPlan plan;
	private LauncherOperation operation;
	private ClientBlueprint blueprint;
	private Set<SoftwareUpdate> updates;
	/**
	 * Set once a planning pass finishes, so planning runs at most once per instance. A pass that
	 * throws never sets it, so the next call tries again.
	 */
	private boolean checked = false;
	private P2Bridge bridge;
	private LauncherUser user;
	private PulseSizing sizing;
	private File installDir;
	private File cacheDir;
	private final boolean requiresUninstallShortcut;
	
	private String brandingProductId;
	
	private ClientBlueprintBranding blueprintBranding;
	private Set<IInstallableUnit> notRetained;
	private IClientBlueprintMeta blueprintMetaBeingApplied;

	public LauncherProvisioningPlan(P2Bridge bridge, LauncherUser user, IProvisioningPlan plan,
			LauncherOperation operation, ClientBlueprint blueprint, Set<SoftwareUpdate> updates, 
			File installDir, File cacheDir, boolean requiresUninstallShortcut) {
		this(bridge, user, plan, operation, blueprint, blueprint, updates, installDir, cacheDir, 
				requiresUninstallShortcut, null);
	}
	
	public LauncherProvisioningPlan(P2Bridge bridge, LauncherUser user, IProvisioningPlan plan,
			LauncherOperation operation, ClientBlueprint blueprint, IClientBlueprintMeta blueprintMetaBeingApplied, 
			Set<SoftwareUpdate> updates, 
			File installDir, File cacheDir, boolean requiresUninstallShortcut, String brandingProductId) {
		// The plan must be null or a ProvisioningPlan, or this cast throws ClassCastException.
		this.plan = (ProvisioningPlan) plan;
		this.bridge = bridge;
		this.operation = operation;
		this.blueprint = blueprint;
		this.blueprintMetaBeingApplied = blueprintMetaBeingApplied;
		this.updates = updates;
		this.user = user;
		this.installDir = installDir;
		this.cacheDir = cacheDir;
		this.requiresUninstallShortcut = requiresUninstallShortcut;
		// An empty product id is stored as null, so getBrandingProductId gives either null or a
		// non-empty string.
		if (brandingProductId != null && brandingProductId.length() > 0) {
			this.brandingProductId = brandingProductId;
		} else {
			this.brandingProductId = null;
		}
		
		// Checked against the operation as passed in, before the narrowing below. A null operation
		// throws NullPointerException at this switch.
		switch (getOperation()) {
		case UPDATE:
		case UPDATE_LAUNCH:
			if (updates == null) {
				throw new RuntimeException("Update plans must include details of the update");
			}
			break;
		}
		// determine if the blueprint is current, in which case we shouldn't
		// provide update options
		try {
			ClientBlueprint current = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY,
					new NullProgressMonitor());
			// When the ids match, INSTALL_LAUNCH becomes INSTALL, UPDATE_LAUNCH becomes UPDATE,
			// and LAUNCH or ORPHAN_LAUNCH become NO_UPDATE_NEEDED; any other operation, or a
			// mismatch, keeps the operation.
			if (blueprint.getPrimaryID().equals(current.getPrimaryID())) {
				switch (getOperation()) {
				case INSTALL_LAUNCH:
					this.operation = LauncherOperation.INSTALL;
					break;
				case UPDATE_LAUNCH:
					this.operation = LauncherOperation.UPDATE;
					break;
				case LAUNCH:
				case ORPHAN_LAUNCH:
					// current, so just need to launch
					this.operation = LauncherOperation.NO_UPDATE_NEEDED;
				}
			}
		} catch (CoreException ignored) {
			// must not be running in a blueprint, which is okay
		}
		
		this.blueprintBranding = getBlueprint().getBranding(); 
	}

	public IClientBlueprintMeta getBlueprintMetaBeingApplied() {
		return blueprintMetaBeingApplied;
	}

	/**
	 * Calling this before the first planning getter decides whether a plan gets computed, because
	 * createPlanIfNeeded reads the operation at that point.
	 */
	public void setOperation(LauncherOperation operation) {
		this.operation = operation;
	}
	
	public ClientBlueprintBranding getBlueprintBranding() {
		return blueprintBranding;
	}

	public Operand[] getOperands() {
		if (plan == null) {
			return null;
		}
		return plan.getOperands();
	}
	
	public File getInstallDir() {
		return installDir;
	}
	
	public File getCacheDir() {
		return cacheDir;
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public LauncherOperation getOperation() {
		return operation;
	}

	public IProvisioningPlan getDetails(IProgressMonitor monitor) throws CoreException, ProvisioningPlanningException {
		createPlanIfNeeded(monitor);
		return plan;
	}

	public IProvisioningPlan getDetails() throws CoreException, ProvisioningPlanningException {
		return getDetails(new NullProgressMonitor());
	}

	/**
	 * Plans first, so for install operations the result is the collapsed set derived from the
	 * plan, not the set given to the constructor.
	 */
	public Set<SoftwareUpdate> getUpdates() throws CoreException, ProvisioningPlanningException {
		createPlanIfNeeded(new NullProgressMonitor());
		return updates;
	}
	
	public boolean hasUpdates() throws CoreException, ProvisioningPlanningException {
		createPlanIfNeeded(new NullProgressMonitor());
		return updates != null && updates.isEmpty() == false;
	}

	public LauncherUser getUser() {
		return user;
	}

	/**
	 * Only INSTALL and INSTALL_LAUNCH build a plan, from a temporary profile for the blueprint
	 * with no install location. Any other operation just marks the check done.
	 */
	private void createPlanIfNeeded(IProgressMonitor monitor) throws CoreException, ProvisioningPlanningException {
		if (plan == null && checked == false) {
			switch (getOperation()) {
			case INSTALL:
			case INSTALL_LAUNCH:
				IProfile profile = bridge.createTemporaryProfile(getBlueprint(), null);
				try {
					plan = (ProvisioningPlan) bridge.determinePlan(this, profile, monitor);
					// A non-OK status is logged, child by child for a multi-status, and thrown as
					// ProvisioningPlanningException; the finally block still removes the temporary
					// profile.
					if (plan.getStatus().isOK() == false) {
						Logger log = Logger.getLogger(LauncherProvisioningPlan.class.getName());
						IStatus status = plan.getStatus();
						if (status.isMultiStatus()) {
							for (IStatus s : status.getChildren()) {
								log.severe(s.toString());
							}
						} else {
							log.severe(status.toString());
						}
						throw new ProvisioningPlanningException(status, blueprint);
					}
					// extract the updates
					Operand[] op = plan.getOperands();
					Set<SoftwareUpdate> updateSet = new HashSet<SoftwareUpdate>();
					// Each installable-unit operand becomes a SoftwareUpdate and other operand
					// kinds are skipped. The bridge then collapses the set, which replaces any
					// updates from the constructor.
					for (Operand o : op) {
						if (o instanceof InstallableUnitOperand) {
							updateSet.add(SoftwareUpdate.createUpdate((InstallableUnitOperand) o));
						}
					}
					updates = bridge.collapseUpdates(updateSet);
				} finally {
					// Runs whether planning succeeds or throws, so the temporary profile is
					// removed from the registry either way.
					IProfileRegistry profileRegistry = P2Provider
							.service(IProfileRegistry.class);
					profileRegistry.removeProfile(profile.getProfileId());
				}
				break;
			default:
				break;
			}

			checked = true;
		}
	}

	/**
	 * Plans first if needed and returns null while there is still no plan. Otherwise the plan is
	 * reparented to a fresh temporary profile at installDir, or with no location when installDir
	 * is null, and run with a sizing phase set.
	 */
	public PulseSizing getSizing(File installDir) throws CoreException, ProvisioningPlanningException {
		createPlanIfNeeded(new NullProgressMonitor());
		if (plan == null) {
			return null;
		}
		PulseSizingPhaseSet set = new PulseSizingPhaseSet();
		IProfile tempProfile = bridge.createTemporaryProfile(getBlueprint(), 
				installDir != null ? installDir.getAbsolutePath() : null);
		try {
			P2Accessor.ProvisioningPlan_reparentToProfile(plan, tempProfile);
			IEngine engine = P2Provider.service(IEngine.class);
			IStatus status = engine.perform(plan, set, new NullProgressMonitor());
			// Engine failures are printed to standard error and rethrown as CoreException. A
			// sizing the phase set does not consider valid throws SizingUnknownException, and the
			// temporary profile is removed in both cases.
			if (status.isOK() == false) {
				if (status.isMultiStatus()) {
					for (IStatus s : status.getChildren()) {
						System.err.println(s.toString());
						if (s.getException() != null) {
							s.getException().printStackTrace();
						}
					}
				} else {
					System.err.println(status.toString());
					if (status.getException() != null) {
						status.getException().printStackTrace();
					}
				}
				throw new CoreException(status);
			}
			sizing = set.getSizing();
			if (sizing.isConsideredValid() == false) {
				throw new SizingUnknownException();
			}
			return sizing;
		} finally {
			IProfileRegistry profileRegistry = P2Provider
					.service(IProfileRegistry.class);
			profileRegistry.removeProfile(tempProfile.getProfileId());
		}
	}

	public boolean isInstallDirFixed() {
		return bridge.isProfileDirFixed(blueprint); 
	}
	
	public boolean isCacheDirFixed() {
		return bridge.isCacheDirFixed(blueprint);
	}

	/**
	 * Throws IllegalArgumentException when the bridge reports the install directory as fixed for
	 * this blueprint; setCacheDir applies the same rule to the cache directory.
	 */
	public void setInstallDir(File dir) {
		if (isInstallDirFixed()) {
			throw new IllegalArgumentException("The install directory is fixed");
		}
		this.installDir = dir;
	}
	
	public void setCacheDir(File dir) {
		if (isCacheDirFixed()) {
			throw new IllegalArgumentException("The cache directory is fixed");
		}
		this.cacheDir = dir;
	}
	
	public boolean requiresUninstallShortcut() {
		return requiresUninstallShortcut;
	}

	public String getBrandingProductId() {
		return brandingProductId;
	}

	public void setIUsNotRetained(Set<IInstallableUnit> notRetained) {
		this.notRetained = notRetained;
	}
	
	public Set<IInstallableUnit> getIUsNotRetained() {
		return notRetained;
	}

}

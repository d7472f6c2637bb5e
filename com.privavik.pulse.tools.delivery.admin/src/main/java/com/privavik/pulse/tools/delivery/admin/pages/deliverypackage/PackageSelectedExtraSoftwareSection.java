/*
 * Shows and edits the extra software selected for a delivery package. The section builds a titled
 * group holding a SelectedExtraSoftwareVisualization, and as an IPackageSoftwareProvider it
 * answers which versions an entry may take and whether it may change version. Edits are not made
 * directly: changeVersion and removeSelectedSoftware wrap them in IApplyModelChanges objects
 * passed to applyChanges, whose apply methods mutate the DeliveryPackage and return the changed
 * objects. Model updates that touch the package or its included IUs or software push the package
 * into the visualization again. Updates to an environmental policy are reported by a listener
 * registered on the console root at construction and removed when the group is disposed; they
 * refresh the table on the UI thread.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IPackageSoftwareProvider;
import com.privavik.pulse.tools.delivery.admin.pages.SelectedExtraSoftwareVisualization;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

public class PackageSelectedExtraSoftwareSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IPackageSoftwareProvider {

	/**
	 * Outer titled group, created in doCreateControls and null until then. Its disposal
	 * unregisters envPolicyListener.
	 */
	private TransGroup group;
	/**
	 * Prefix for this section's widget keys; the group's key appends ".selectedsoftware" to it.
	 */
	private String automationProductBase;

	/**
	 * Table view of the selected software. It is null until doCreateControls runs, which the
	 * policy listener's runnable checks before refreshing.
	 */
	private SelectedExtraSoftwareVisualization extraSoftware;
	private boolean includeSimulatedPacks;
	/**
	 * Browse section from the other column; RemoveSelectedSoftware asks it to refresh through
	 * refreshOnUIThread.
	 */
	private final PackageBrowseExtraSoftwareSection browseSection;
	private final EnvPolicyListener envPolicyListener = new EnvPolicyListener();

	public PackageSelectedExtraSoftwareSection(String automationProductBase,
			IAdminDashboard dashboard, boolean includeSimulatedPacks,
			PackageBrowseExtraSoftwareSection browseSection) {
		super(dashboard);
		this.automationProductBase = automationProductBase;
		this.browseSection = browseSection;
		// The listener is registered before any widgets exist, so it can fire before
		// doCreateControls; its queued runnable checks for null or disposed widgets before acting.
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(
				envPolicyListener);
		this.includeSimulatedPacks = includeSimulatedPacks;
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup(this.automationProductBase
				+ ".selectedsoftware", getDashboard().getBranding(), parent);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gd);
		// Unregistering on disposal stops the root's listener list from keeping this section after
		// its widgets are gone.
		group.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(
						envPolicyListener);
			}
		});

		GridLayout gl = new GridLayout();
		group.setLayout(GridLayoutUtil.toGroupWithTableLayout(gl));
		gl.verticalSpacing = 0;
		group.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.SELECTED_EXTRA_SOFTWARE_GROUP));

		// The visualization is given this section, the IPackageSoftwareProvider whose version and
		// removal methods follow.
		this.extraSoftware = new SelectedExtraSoftwareVisualization(
				automationProductBase, getDashboard(), this,
				includeSimulatedPacks);
		extraSoftware
				.createControls(
						group,
						AdminHelpLink.packages_software_selected_extra_software);
		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... elements) {
		// Re-renders at most once per batch. The first element that is a package, included IU or
		// included software triggers modelChanged and stops the scan; a batch with none of these
		// is ignored.
		for (ModelObject modelObject : elements)
			if (hasInterestingChange(modelObject)) {
				modelChanged();
				break;
			}
	}

	@Override
	protected void modelChanged() {
		// Enablement follows the delegation setting for the package's SOFTWARE area and is applied
		// before the new input is set.
		setSectionEnablement(DelegationAccessControlUtil.isPackageSectionAllowed(
				getModelObject(), DelegationAccessControlUtil.PackageDelegationSettings.SOFTWARE));
		extraSoftware.setInput(getModelObject());
		this.group.layout(true, true);
	}

	private void setSectionEnablement(boolean enabled) {
		group.setActionsEnabled(enabled);
		group.setChildrenEnabled(enabled);
		// This runs after setChildrenEnabled, so the table stays enabled even when the rest of the
		// section is disabled; placed earlier, the child disabling would override it.
		extraSoftware.getSoftwareTable().getTable().setEnabled(true);
		group.layout(true, true);
	}

	private boolean hasInterestingChange(ModelObject modelObject) {
		// Any object that is not an instance of these three types, for example a referenced pack,
		// causes no refresh.
		if (modelObject instanceof DeliveryPackageIncludeExposedIU
				|| modelObject instanceof DeliveryPackageIncludeExposedSoftware
				|| modelObject instanceof DeliveryPackage)
			return true;
		return false;
	}

	@Override
	public void addSelectedSoftware(List<ModelObject> newSoftware) {
	}

	public SelectedExtraSoftwareVisualization getExtraSoftwareVisualization() {
		return extraSoftware;
	}

	/**
	 * Intersects the versions the helper allows for each base version from getEclipseVersions, so
	 * a version survives only if every base supports it. For example, bases giving {1.0.0, 2.0.0}
	 * and {2.0.0, 3.0.0} leave {2.0.0}. With no bases the set starts empty. Version.emptyVersion
	 * is always added afterwards, so the result is never empty; ApplySoftwareVersionChange turns
	 * that choice into clearing the version.
	 */
	@Override
	public SortedSet<Version> getExposedSoftwareVersions(
			DeliveryPackageIncludeExposedSoftware exposedSoftware,
			IPackageDependencyProvider provider,
			SortedSet<SoftwarePackVersion> rawReferencedVersions) {
		SortedSet<Version> supportedVersions = null;
		SortedSet<SoftwarePackVersion> eclipseVersions = getEclipseVersions(
				getModelObject(), provider);
		for (SoftwarePackVersion eclipseVersion : eclipseVersions) {
			SortedSet<Version> versions = ExposedSoftwareVersionHelper
					.getExposedSoftwareVersions(exposedSoftware, provider,
							rawReferencedVersions, getModelObject(),
							eclipseVersion);
			if (supportedVersions == null)
				supportedVersions = versions;
			else
				supportedVersions.retainAll(versions);
		}
		if (supportedVersions == null) {
			supportedVersions = new TreeSet<Version>();
		}
		supportedVersions.add(Version.emptyVersion);

		return supportedVersions;
	}

	/**
	 * Chooses the base versions that exposed software is checked against, using one of three cases
	 * that depend on the primary pack.
	 */
	private SortedSet<SoftwarePackVersion> getEclipseVersions(
			DeliveryPackage deliveryPackage,
			IPackageDependencyProvider dependencyProvider) {
		SortedSet<SoftwarePackVersion> result = new TreeSet<SoftwarePackVersion>();
		String primaryPackId = AdvancedTeamDelegationHelper.getPrimaryPack(
				getModelObject()).getId();
		// Case one: for these two primary pack ids, the bases are the selected versions of the
		// eclipse-discovery secondary pack.
		if ("on-demand".equals(primaryPackId)
				|| "eclipse-standard".equals(primaryPackId)) {
			DeliveryPackagePackVersions selectedVersions = null;
			for (DeliveryPackageReferencedPack referencedPack : AdvancedTeamDelegationHelper
					.getSecondaryPacks(getModelObject())) {
				// There is no break, so if several secondary packs have this id, the versions of
				// the last one are used.
				if (referencedPack.getId().equals("eclipse-discovery")) {
					selectedVersions = referencedPack.getVersions();
				}
			}
			// Without an eclipse-discovery secondary pack the result stays empty, and
			// getExposedSoftwareVersions then returns only Version.emptyVersion.
			if (selectedVersions != null) {
				SoftwarePack eclipseDiscoveryPack = AdminConsoleRoot.getRoot()
						.getRawOrSimulatedPackByID("eclipse-discovery");
				for (SoftwarePackVersion version : eclipseDiscoveryPack
						.getVersions()) {
					// A pack version is kept only when its toString equals a selected id exactly,
					// so an id "4.2" does not match a version that prints as "4.2.0".
					for (IDValue selectedVersion : selectedVersions.getVersions())
						if (selectedVersion.getId().equals(
								version.getVersion().toString())) {
							result.add(version);
							break;
						}
				}
			}
		} else if (deliveryPackage != null
				&& deliveryPackage.getPrimaryPack() != null
				&& deliveryPackage.getPrimaryPack().getVersions() != null) {
			// Case two: the primary pack has selected versions.
			DeliveryPackageReferencedPack primaryPack = deliveryPackage
					.getPrimaryPack();
			// Takes the last id in the sorted version set and parses it. An id "4.2" becomes
			// 4.2.0, and the inclusive range [4.2.0, 4.2.0] asks the provider for exactly that
			// version.
			Version version = Version.parseVersion(primaryPack.getVersions()
					.getVersions().last().getId());

			SoftwarePackVersion packVersion = dependencyProvider
					.getPackVersion(primaryPack.getId(), new VersionRange(
							version, true, version, true));
			// A JetBrains-family primary version serves as its own base. Any other primary falls
			// back to the restricted Eclipse version, as does a package with no primary pack
			// versions (the final else).
			if (JetBrainsPackVersionUtil.isJetBrainsFamily(packVersion))
				result.add(packVersion);
			else
				result.add(ExposedSoftwareVersionHelper
						.getRestrictedEclipseVersion(getModelObject(),
								AdminConsoleRoot.getRoot()));
		} else
			result.add(ExposedSoftwareVersionHelper
					.getRestrictedEclipseVersion(getModelObject(),
							AdminConsoleRoot.getRoot()));
		return result;
	}

	@Override
	public boolean canChangeVersion(
			DeliveryPackageIncludeExposedSoftware exposedSoftware) {
		// True only when the referenced pack is known and has versions, and the helper leaves at
		// least one version for this package.
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		SoftwarePack pack = root.getPackByID(exposedSoftware.getReference());
		if (pack != null && pack.getVersions() != null) {
			SortedSet<Version> exposedSoftwareVersions = ExposedSoftwareVersionHelper
					.getExposedSoftwareVersions(exposedSoftware, root,
							pack.getVersions(), getModelObject());
			return !exposedSoftwareVersions.isEmpty();
		} else
			return false;
	}

	@Override
	public boolean canChangeVersion(DeliveryPackageIncludeExposedIU exposedIU) {
		// IUs included from the library can always change version.
		if (DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY == exposedIU
				.getFrom()) {
			return true;
		}

		DeliveryPackage model = getModelObject();
		SoftwarePackVersion primaryVersion = AdvancedTeamDelegationHelper
				.getPrimaryPackReference(model).getLatestVersion();
		// Otherwise the method returns false when the IU's reference names a pack required by the
		// primary pack's latest version, or names a secondary pack of the package.
		if (primaryVersion.getRequirements() != null
				&& primaryVersion.getRequirements().getPacks() != null) {
			for (SoftwarePackDependency dependency : primaryVersion
					.getRequirements().getPacks()) {
				if (dependency.getId().equals(exposedIU.getReference()))
					return false;
			}
		}
		SortedSet<DeliveryPackageReferencedPack> secondaryPacks = AdvancedTeamDelegationHelper
				.getSecondaryPacks(model);
		if (secondaryPacks != null) {
			for (DeliveryPackageReferencedPack pack : secondaryPacks) {
				if (pack.getId().equals(exposedIU.getReference()))
					return false;
			}
		}
		return true;
	}

	@Override
	public void changeVersion(ModelObject affectedObject, Object newVersion) {
		// The edit goes through applyChanges as a change object instead of mutating the model
		// here; its apply method receives the package.
		applyChanges(new ApplySoftwareVersionChange(affectedObject, newVersion));
	}

	@Override
	public void removeSelectedSoftware(List<ModelObject> existingSoftware) {
		applyChanges(new RemoveSelectedSoftware(existingSoftware));
	}

	@Override
	public List<ModelObject> getRemovableSoftware() {
		List<ModelObject> result = new ArrayList<ModelObject>();

		SortedSet<DeliveryPackageIncludeExposedIU> ius = getModelObject()
				.getIncludedIUs();
		if (ius != null)
			result.addAll(ius);

		SortedSet<DeliveryPackageIncludeExposedSoftware> softwareList = getModelObject()
				.getIncludedSoftware();
		if (softwareList != null)
			result.addAll(softwareList);

		if (!SelectedExtraSoftwareUtil.primaryPack(getModelObject())
				.getCapabilities().isCapabilityPack()) {
			DeliveryPackagePackRequirements requirements = AdvancedTeamDelegationHelper
					.getPrimaryPack(getModelObject()).getRequirements();
			if (requirements != null && requirements.getComponents() != null) {
				result.addAll(requirements.getComponents());
			}
		}

		return result;
	}

	/**
	 * Reacts only to updates of environmental policies; additions, commits, promotions and inbound
	 * changes are ignored.
	 */
	public class EnvPolicyListener implements
			IVersionedModelObjectListener<VersionedModelObject> {

		@Override
		public void modelAdded(VersionedModelObject element) {
		}

		@Override
		public void modelUpdated(VersionedModelObject element,
				ModelObject... changedObjects) {
			if (element instanceof EnvironmentalPolicy) {
				// The refresh is queued with asyncExec on the default display. By the time it
				// runs, the widgets may be missing or disposed, hence the check.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (extraSoftware == null || group == null
								|| group.isDisposed())
							return;
						extraSoftware.getSoftwareTable().refresh(true);
					}

				});
			}
		}

		@Override
		public void modelCommitted(VersionedModelObject element) {
		}

		@Override
		public void modelPromoted(VersionedModelObject element) {
		}

		@Override
		public void modelReceivedInboundChanges(VersionedModelObject element) {
		}
	}

	/**
	 * Sets or clears the version of one selected IU or software entry. Both null and
	 * Version.emptyVersion clear it through setVersion(null). Any other value must be a Version,
	 * or the cast throws ClassCastException. An object of another type is left unchanged but is
	 * still returned as the changed object.
	 */
	private final class ApplySoftwareVersionChange implements
			IApplyModelChanges<DeliveryPackage> {
		private final ModelObject selectedSoftware;
		private final Object newVersion;

		public ApplySoftwareVersionChange(ModelObject selectedSoftware,
				Object newVersion) {
			this.selectedSoftware = selectedSoftware;
			this.newVersion = newVersion;
		}

		public ModelObject[] apply(DeliveryPackage p) {
			if (selectedSoftware instanceof DeliveryPackageIncludeExposedIU) {
				if (this.newVersion == null)
					((DeliveryPackageIncludeExposedIU) selectedSoftware)
							.setVersion(null);
				else {
					Version version = (Version) this.newVersion;
					if (Version.emptyVersion.equals(version)) {
						((DeliveryPackageIncludeExposedIU) selectedSoftware)
								.setVersion(null);
					} else {
						((DeliveryPackageIncludeExposedIU) selectedSoftware)
								.setVersion(version);
					}
				}
			}
			if (selectedSoftware instanceof DeliveryPackageIncludeExposedSoftware) {
				if (this.newVersion == null)
					((DeliveryPackageIncludeExposedSoftware) selectedSoftware)
							.setVersion(null);
				else {
					Version version = (Version) this.newVersion;
					if (Version.emptyVersion.equals(version)) {
						((DeliveryPackageIncludeExposedSoftware) selectedSoftware)
								.setVersion(null);
					} else {
						((DeliveryPackageIncludeExposedSoftware) selectedSoftware)
								.setVersion(version);
					}
				}
			}
			return new ModelObject[] { selectedSoftware };
		}
	}

	/**
	 * Removes each selected entry from where it is stored. IUs and software are removed from the
	 * package's included sets. An IDValue is removed from its parent software's optional entries,
	 * or else from the primary pack's required components. Anything else is logged as a warning
	 * and skipped.
	 */
	private final class RemoveSelectedSoftware implements
			IApplyModelChanges<DeliveryPackage> {
		private final List<ModelObject> selectedList;

		public RemoveSelectedSoftware(List<ModelObject> selectedList) {
			this.selectedList = selectedList;
		}

		public ModelObject[] apply(DeliveryPackage p) {

			for (ModelObject selected : this.selectedList) {
				if (selected instanceof DeliveryPackageIncludeExposedIU) {
					p.getIncludedIUs().remove(
							(DeliveryPackageIncludeExposedIU) selected);
				} else if (selected instanceof DeliveryPackageIncludeExposedSoftware) {
					p.getIncludedSoftware().remove(
							(DeliveryPackageIncludeExposedSoftware) selected);
				} else if (selected instanceof IDValue) {
					IDValue value = (IDValue) selected;
					if (value.getParent() instanceof DeliveryPackageIncludeExposedSoftware) {
						DeliveryPackageIncludeExposedSoftware software = (DeliveryPackageIncludeExposedSoftware) value
								.getParent();
						software.removeOptional(value);
					} else {
						AdvancedTeamDelegationHelper
								.getPrimaryPack(p)
								.getRequirements().getComponents()
								.remove((IDValue) selected);
					}
					// The browse section is refreshed once for each removed IDValue and again
					// after the loop.
					browseSection.refreshOnUIThread();
				} else {
					DeliveryLog
							.admin()
							.log(Level.WARNING,
									"Removing an extra software,"
											+ " must be either ExposedIU or ExposedSoftware");
				}
			}

			// Sets that end up empty are replaced by null, so a package left with no entries
			// stores no included IUs or software at all.
			if (p.getIncludedIUs() != null && p.getIncludedIUs().isEmpty()) {
				p.setIncludedIUs(null);
			}
			if (p.getIncludedSoftware() != null
					&& p.getIncludedSoftware().isEmpty()) {
				p.setIncludedSoftware(null);
			}

			browseSection.refreshOnUIThread();

			// Only the package is reported as changed.
			return new ModelObject[] { p };
		}
	}

	@Override
	public boolean allowsOptionalExposedSoftware() {
		return true;
	}
}

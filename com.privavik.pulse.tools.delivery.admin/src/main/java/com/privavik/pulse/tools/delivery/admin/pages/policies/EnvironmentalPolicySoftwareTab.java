/*
 * Builds the Software tab of an environmental policy's details section: a browse view of available
 * software beside a view of the software the policy always includes. Add, remove and
 * version-change requests arrive from those two views through the IPackageSoftwareProvider
 * methods. They are wrapped in inner IApplyModelChanges classes that the parent section applies to
 * its policy, editing the policy's extra software and extra components. The tab also listens to
 * the data service for inbound pack and library changes and to the shown policy for updates, then
 * repopulates or refreshes the browse view. Both listeners are removed when the parent section's
 * control is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageExtraSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU.IncludeFrom;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.OptionalRequirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicyComponent;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.PoliciesAccessControl;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.BrowseExtraSoftwareVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IPackageSoftwareProvider;
import com.privavik.pulse.tools.delivery.admin.pages.SelectedExtraSoftwareVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

public class EnvironmentalPolicySoftwareTab implements IEnvironmentalTab, IPackageSoftwareProvider, IInboundModelObjectsListener, IVersionedModelObjectListener<VersionedModelObject> {

	/**
	 * Loaded once in the constructor at 24x24 from the configured tab icon key and handed out
	 * unchanged by getImage.
	 */
	private Image image;
	private TransGroup availableSoftwareGroup;
	private BrowseExtraSoftwareVisualization browseExtraSoftware;
	private TransGroup selectedSoftwareGroup;
	private SelectedExtraSoftwareVisualization selectedExtraSoftware;
	private final IAdminDashboard dashboard;
	private final EnvironmentalPolicyDetailsSection parentSection;

	/**
	 * The policy this tab is registered on as a versioned-model listener; populate moves the
	 * registration when the section's policy changes and disposal clears it, so at most one policy
	 * holds this listener at a time.
	 */
	private EnvironmentalPolicy currentPolicy;
	
	public EnvironmentalPolicySoftwareTab(IAdminDashboard dashboard, EnvironmentalPolicyDetailsSection parentSection) {
		this.dashboard = dashboard;
		this.parentSection = parentSection;
		this.image = Activator.getImage(ImageSize.SIZE_24x24, dashboard.getConfiguration().get(EnvironmentalPoliciesKeys.SOFTWARE_TAB_ICON));
		// Registered at construction rather than in createContents, so inbound changes are heard
		// even before the contents exist; populate copes with the still-null views in that case.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		// The section's group exists before its tabs, and its contents may never be shown.
		parentSection.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(EnvironmentalPolicySoftwareTab.this);
				// Null when populate never saw a policy, so there is nothing to detach.
				if (currentPolicy != null) {
					currentPolicy.removeVersionedModelObjectListener(EnvironmentalPolicySoftwareTab.this);
					currentPolicy = null;
				}
			}
		});
	}

	public String getTitle() {
		return "Software";
	}

	public Font getFont() {
		return null;
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Lays out a grid of two equal columns: a hint label spanning both, the browse group on the
	 * left and the selected group on the right, each filled by its visualization, then fills both
	 * views from the section's current policy.
	 */
	public Control createContents(TransComposite composite, ITransBackgroundContributor contributor) {

		TransComposite softwareComposite = new TransComposite("softwarecomp", dashboard.getBranding(), composite);
		softwareComposite.setAccessControl(new PoliciesAccessControl());
		softwareComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true)));
		softwareComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		softwareComposite.setBackgroundContributor(contributor);

		TransLabel label = new TransLabel(dashboard.getBranding(), softwareComposite);
		label.setText("Choose software to always include with packages using this environmental policy.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		label.setBackgroundContributor(contributor);

		TransComposite softwareLeftComposite = new TransComposite("softwareleft", dashboard.getBranding(), softwareComposite);
		GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false));
		layout.marginTop = 0;
		layout.horizontalSpacing = 0;
		softwareLeftComposite.setLayout(layout);
		softwareLeftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		softwareLeftComposite.setBackgroundContributor(contributor);

		this.availableSoftwareGroup = new TransGroup("availablesoftware", dashboard.getBranding(), softwareLeftComposite);
		GridLayout gl = GridLayoutUtil.toGroupLayout(new GridLayout());
		// Rows in the available-software group are 2 pixels apart on macOS and 5 pixels apart
		// elsewhere.
		gl.verticalSpacing = "macosx".equals(Platform.getOS()) ? 2 : 5;
		this.availableSoftwareGroup.setLayout(gl);

		this.availableSoftwareGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.availableSoftwareGroup.setText(this.dashboard.getConfiguration().get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_GROUP));

		// Passing this tab as the provider routes the view's add, remove and version requests back
		// into the methods below.
		this.browseExtraSoftware = new BrowseExtraSoftwareVisualization(this.dashboard, this);
		this.browseExtraSoftware.createControls(this.availableSoftwareGroup, AdminHelpLink.envionmental_policy_software_available_extra_software);

		TransComposite softwareRightComposite = new TransComposite("softwareright", dashboard.getBranding(), softwareComposite);
		layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		layout.marginTop = 0;
		layout.horizontalSpacing = 0;
		softwareRightComposite.setLayout(layout);
		softwareRightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		softwareRightComposite.setBackgroundContributor(contributor);

		this.selectedSoftwareGroup = new TransGroup("environmental.selectedsoftware", dashboard.getBranding(), softwareRightComposite);
		layout = new GridLayout();
		this.selectedSoftwareGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(layout));
		this.selectedSoftwareGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.selectedSoftwareGroup.setText(this.dashboard.getConfiguration().get(PackageDetailsKeys.SELECTED_EXTRA_SOFTWARE_GROUP));

		this.selectedExtraSoftware = new SelectedExtraSoftwareVisualization("environmental", this.dashboard, this, false);
		this.selectedExtraSoftware.createControls(this.selectedSoftwareGroup, AdminHelpLink.envionmental_policy_software_selected_extra_software);

		// While the parent is already refreshing it owns the updating flag, so this method
		// brackets populate with setUpdating only when no refresh is running; otherwise it would
		// clear the flag in the middle of that refresh.
		boolean setUpdating = !this.parentSection.isRefreshing();
		
		if (setUpdating) {
			this.parentSection.setUpdating(true);
		}
		
		populate();
		
		if (setUpdating) {
			this.parentSection.setUpdating(false);
		}

		return softwareComposite;
	}

	@Override
	public void removeSelectedSoftware(List<ModelObject> selected) {
		// The section runs RemoveSelectedSoftware.apply against its policy.
		this.parentSection.applyChanges(new RemoveSelectedSoftware(selected));
	}

	@Override
	public void changeVersion(ModelObject selectedSoftware, Object newVersion) {
		this.parentSection.applyChanges(new ApplySoftwareVersionChange(selectedSoftware, newVersion));
	}

	@Override
	public boolean canChangeVersion(DeliveryPackageIncludeExposedIU selectedSoftware) {
		// Every included IU entry accepts a version change on this tab, as does every exposed
		// software entry below.
		return true;
	}

	@Override
	public boolean canChangeVersion(DeliveryPackageIncludeExposedSoftware selectedSoftware) {
		return true;
	}

	@Override
	public SortedSet<Version> getExposedSoftwareVersions(DeliveryPackageIncludeExposedSoftware selectedSoftware, IPackageDependencyProvider dependencyProvider, SortedSet<SoftwarePackVersion> packs) {
		return ExposedSoftwareVersionHelper.getExposedSoftwareVersions(selectedSoftware, dependencyProvider, packs, null);
	}

	@Override
	public void addSelectedSoftware(List<ModelObject> selected) {
		// populate re-feeds both views after the edit so the new entries show; selecting a single
		// new entry is deferred to SetSelectionRunnable.
		this.parentSection.applyChanges(new AddSelectedSoftware(selected, this.selectedExtraSoftware));
		populate();
	}

	@Override
	public boolean allowsOptionalExposedSoftware() {
		// Optional requirements of exposed software may be chosen here; AddSelectedSoftware turns
		// them into optionals on the matching include.
		return true;
	}

	@Override
	public List<ModelObject> getRemovableSoftware() {

		// Collects included IUs first, then included exposed software, then extra components; each
		// null container is skipped, so a policy with none of them yields an empty list.
		List<ModelObject> removable = new ArrayList<ModelObject>();

		DeliveryPackageExtraSoftware extraSoftware = this.parentSection.getModelObject().getExtraSoftware();
		if (extraSoftware != null) {

			SortedSet<DeliveryPackageIncludeExposedIU> includedIUs = extraSoftware.getIncludedIUs();
			if (includedIUs != null) {
				removable.addAll(includedIUs);
			}

			SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware = extraSoftware.getIncludedSoftware();
			if (includedSoftware != null) {
				removable.addAll(includedSoftware);
			}
		}

		SortedSet<EnvironmentalPolicyComponent> extraComponents = this.parentSection.getModelObject().getExtraComponents();
		if (extraComponents != null) {
			removable.addAll(extraComponents);
		}

		return removable;
	}

	@Override
	public void populate() {
		// Both views receive the section's policy; with no policy the views and the listener
		// registration are left as they are, and before createContents both views are still null.
		EnvironmentalPolicy policy = this.parentSection.getModelObject();
		if (this.browseExtraSoftware != null && policy != null) {
			this.browseExtraSoftware.setInput(policy);
		}

		if (this.selectedExtraSoftware != null && policy != null) {
			this.selectedExtraSoftware.setInput(policy);
		}
		
		if (policy != null) {
			
			// Detaching from the previous policy before attaching keeps a single registration,
			// even when the same policy is set again.
			if (currentPolicy != null) {
				currentPolicy.removeVersionedModelObjectListener(this);
			}
			
			currentPolicy = policy;
			policy.addVersionedModelObjectListener(this);
		}
	}

	/**
	 * Repopulating touches widgets, so it is posted to the default display with asyncExec instead
	 * of running in this callback.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> newObjects, Set<ModelObject> updatedObjects) {
		// The check on new objects comes first; when it finds a match, the updated set is not
		// scanned.
		if (hasInterestingChange(newObjects) || hasInterestingChange(updatedObjects)) {
			Display.getDefault().asyncExec(new PopulateRunnable());
		}
	}

	/**
	 * Only software packs, third-party libraries and their versions count; a set holding just an
	 * EnvironmentalPolicy returns false here, since policy updates reach modelUpdated instead.
	 */
	private boolean hasInterestingChange(Set<ModelObject> set) {
		for (ModelObject obj : set) {
			if (obj instanceof ThirdPartyLibrary || obj instanceof ThirdPartyLibraryVersion) {
				return true;
			}
			if (obj instanceof SoftwarePack || obj instanceof SoftwarePackVersion) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removal edit for the items chosen in the selected-software view.
	 */
	private final class RemoveSelectedSoftware implements IApplyModelChanges<EnvironmentalPolicy> {

		private final List<ModelObject> selectedList;

		public RemoveSelectedSoftware(List<ModelObject> selectedList) {
			this.selectedList = selectedList;
		}

		/**
		 * Each removal prunes its container back to null once it is empty; for example, removing
		 * the only included IU sets the IU set to null. After the loop the extra software itself
		 * is dropped when both its IU and software sets are null, so an emptied policy stores
		 * nulls rather than empty sets.
		 */
		public ModelObject[] apply(EnvironmentalPolicy policy) {
			for (ModelObject selected : this.selectedList) {
				if (selected instanceof DeliveryPackageIncludeExposedIU) {
					policy.getExtraSoftware().getIncludedIUs().remove(selected);
					if (policy.getExtraSoftware().getIncludedIUs().size() == 0) {
						policy.getExtraSoftware().setIncludedIUs(null);
					}
				} else if (selected instanceof DeliveryPackageIncludeExposedSoftware) {
					policy.getExtraSoftware().getIncludedSoftware().remove(selected);
					if (policy.getExtraSoftware().getIncludedSoftware().size() == 0) {
						policy.getExtraSoftware().setIncludedSoftware(null);
					}
				} else if (selected instanceof IDValue) {
					IDValue value = (IDValue) selected;
					if (value.getParent() instanceof DeliveryPackageIncludeExposedSoftware) {
						DeliveryPackageIncludeExposedSoftware software = (DeliveryPackageIncludeExposedSoftware) value.getParent();
						software.removeOptional(value);
					}
				} else if (selected instanceof EnvironmentalPolicyComponent) {
					policy.getExtraComponents().remove(selected);
					if (policy.getExtraComponents().size() == 0) {
						policy.setExtraComponents(null);
					}
				} else {
					// Items of any other type are logged and skipped without failing the edit.
					DeliveryLog.admin().log(Level.WARNING, "Removing an extra software, must be either ExposedIU, ExposedSoftware or MyEclipse Component");
				}
			}

			if (policy.getExtraSoftware() != null) {
				if (policy.getExtraSoftware().getIncludedIUs() == null && policy.getExtraSoftware().getIncludedSoftware() == null) {
					policy.setExtraSoftware(null);
				}
			}

			// The policy is reported as the changed object.
			return new ModelObject[] { policy };
		}

	}

	/**
	 * Version edit for one included IU or exposed software entry; newVersion must be null or a
	 * Version, since it is cast unchecked.
	 */
	private final class ApplySoftwareVersionChange implements IApplyModelChanges<EnvironmentalPolicy> {

		private final ModelObject selectedSoftware;
		private final Object newVersion;

		public ApplySoftwareVersionChange(ModelObject selectedSoftware, Object newVersion) {
			this.selectedSoftware = selectedSoftware;
			this.newVersion = newVersion;
		}

		/**
		 * Both null and Version.emptyVersion clear the version, and any other value is stored as
		 * given; for example 0.0.0 becomes null and 1.2.0 stays 1.2.0. Objects of other types are
		 * left unchanged but still returned.
		 */
		public ModelObject[] apply(EnvironmentalPolicy policy) {
			if (this.selectedSoftware instanceof DeliveryPackageIncludeExposedIU) {
				if (this.newVersion == null) {
					((DeliveryPackageIncludeExposedIU) this.selectedSoftware).setVersion(null);
				} else {
					Version version = ((Version) this.newVersion);
					if (Version.emptyVersion.equals(version)) {
						((DeliveryPackageIncludeExposedIU) this.selectedSoftware).setVersion(null);
					} else {
						((DeliveryPackageIncludeExposedIU) this.selectedSoftware).setVersion(version);
					}
				}
			}
			if (this.selectedSoftware instanceof DeliveryPackageIncludeExposedSoftware) {
				if (this.newVersion == null) {
					((DeliveryPackageIncludeExposedSoftware) this.selectedSoftware).setVersion(null);
				} else {
					Version version = ((Version) this.newVersion);
					if (Version.emptyVersion.equals(version)) {
						((DeliveryPackageIncludeExposedSoftware) this.selectedSoftware).setVersion(null);
					} else {
						((DeliveryPackageIncludeExposedSoftware) this.selectedSoftware).setVersion(version);
					}
				}
			}

			// The edited entry, not the policy, is reported as changed.
			return new ModelObject[] { this.selectedSoftware };
		}

	}

	/**
	 * Lets inbound-change handling rerun populate on the UI thread.
	 */
	private final class PopulateRunnable implements Runnable {

		public void run() {
			populate();
		}

	}

	/**
	 * Add edit that turns browse-view items into include entries on the policy and then selects a
	 * single new entry in the selected view.
	 */
	private final class AddSelectedSoftware implements IApplyModelChanges<EnvironmentalPolicy> {

		private final List<ModelObject> selected;
		private final SelectedExtraSoftwareVisualization softwareAdditionListener;

		public AddSelectedSoftware(List<ModelObject> selected, SelectedExtraSoftwareVisualization softwareAdditionListener) {
			this.selected = selected;
			this.softwareAdditionListener = softwareAdditionListener;
		}

		public ModelObject[] apply(EnvironmentalPolicy policy) {

			// A null list changes nothing, reports nothing and leaves the selection alone.
			if (this.selected == null) {
				return new ModelObject[0];
			}

			// Holds only entries created or changed by this edit; items already present are not
			// added again.
			List<ModelObject> selectedObjects = new ArrayList<ModelObject>();
			for (ModelObject obj : this.selected) {
				if (obj instanceof ExposedIU) {

					// Containers are created only when needed: first the extra software, then the
					// IU set.
					if (policy.getExtraSoftware() == null) {
						policy.setExtraSoftware(new DeliveryPackageExtraSoftware());
					}

					SortedSet<DeliveryPackageIncludeExposedIU> ius = policy.getExtraSoftware().getIncludedIUs();
					if (ius == null) {
						ius = new TreeSet<DeliveryPackageIncludeExposedIU>();
						policy.getExtraSoftware().setIncludedIUs(ius);
					}
					ExposedIU iu = (ExposedIU) obj;
					DeliveryPackageIncludeExposedIU include = new DeliveryPackageIncludeExposedIU();
					include.setId(iu.getInstallableUnitId());
					// The entry records where the IU comes from, a pack version or a library
					// version, together with that version's id; IUs under any other parent are
					// skipped.
					if (iu.getParent() instanceof SoftwarePackVersion) {
						include.setFrom(IncludeFrom.PACK);
						include.setReference(((SoftwarePackVersion) iu.getParent()).getId());
					} else if (iu.getParent() instanceof ThirdPartyLibraryVersion) {
						include.setFrom(IncludeFrom.LIBRARY);
						include.setReference(((ThirdPartyLibraryVersion) iu.getParent()).getId());
					} else {
						continue;
					}
					// Membership follows the TreeSet's ordering of entries, so adding the same IU
					// from the same source a second time changes nothing.
					if (!ius.contains(include)) {
						ius.add(include);
						selectedObjects.add(include);
					}

				} else if (obj instanceof ExposedSoftware) {
					if (policy.getExtraSoftware() == null) {
						policy.setExtraSoftware(new DeliveryPackageExtraSoftware());
					}

					SortedSet<DeliveryPackageIncludeExposedSoftware> overridingSoftware = policy.getExtraSoftware().getIncludedSoftware();
					if (overridingSoftware == null) {
						overridingSoftware = new TreeSet<DeliveryPackageIncludeExposedSoftware>();
						policy.getExtraSoftware().setIncludedSoftware(overridingSoftware);
					}

					ExposedSoftware overridden = (ExposedSoftware) obj;
					DeliveryPackageIncludeExposedSoftware overridding = new DeliveryPackageIncludeExposedSoftware();
					// The cast requires the exposed software's parent to be a SoftwarePackVersion.
					overridding.setReference(((SoftwarePackVersion) overridden.getParent()).getId());
					overridding.setId(overridden.getSoftwareId());
					if (!overridingSoftware.contains(overridding)) {
						selectedObjects.add(overridding);
						overridingSoftware.add(overridding);
					}

				} else if (obj instanceof OptionalRequirement) {
					if (policy.getExtraSoftware() == null) {
						policy.setExtraSoftware(new DeliveryPackageExtraSoftware());
					}

					SortedSet<DeliveryPackageIncludeExposedSoftware> overridingSoftware = policy.getExtraSoftware().getIncludedSoftware();
					if (overridingSoftware == null) {
						overridingSoftware = new TreeSet<DeliveryPackageIncludeExposedSoftware>();
						policy.getExtraSoftware().setIncludedSoftware(overridingSoftware);
					}

					// An optional requirement is attached to the entry of its exposed software,
					// two parents up, and that software's pack version.
					OptionalRequirement selectedRequirement = (OptionalRequirement) obj;
					ExposedSoftware overridden = selectedRequirement.getParent().getParent();
					SoftwarePackVersion pack = (SoftwarePackVersion) overridden.getParent();
					DeliveryPackageIncludeExposedSoftware overridding = null;

					// Searched by software id and pack version id so an existing entry is reused
					// and collects further optionals instead of being replaced.
					for (DeliveryPackageIncludeExposedSoftware exposed : overridingSoftware) {
						if (exposed.getId().equals(overridden.getSoftwareId()) && exposed.getReference().equals(pack.getId())) {
							overridding = exposed;
							break;
						}
					}
					// When no entry matches, a new one is created and added to the set.
					if (overridding == null) {
						overridding = new DeliveryPackageIncludeExposedSoftware();
						overridding.setReference(pack.getId());
						overridding.setId(overridden.getSoftwareId());
						if (!overridingSoftware.contains(overridding)) {
							overridingSoftware.add(overridding);
						}
					}
					// The entry is reported as changed even when it already existed, because it
					// gains an optional.
					overridding.addOptional(new IDValue(selectedRequirement.getId()));
					selectedObjects.add(overridding);
				} else if (obj instanceof SoftwarePackVersionComponent) {
					SortedSet<EnvironmentalPolicyComponent> extraComponents = policy.getExtraComponents();
					if (extraComponents == null) {
						extraComponents = new TreeSet<EnvironmentalPolicyComponent>();
						policy.setExtraComponents(extraComponents);
					}

					SoftwarePackVersionComponent selectedComponent = (SoftwarePackVersionComponent) obj;
					EnvironmentalPolicyComponent extraComponent = new EnvironmentalPolicyComponent(selectedComponent.getId(), selectedComponent.getParent().getId());
					if (!extraComponents.contains(extraComponent)) {
						selectedObjects.add(extraComponent);
						extraComponents.add(extraComponent);
					}
				}
			}

			IStructuredSelection set = null;

			// Exactly one new entry becomes the selection; zero or several clear it. For example,
			// adding two IUs yields an empty selection.
			if (selectedObjects.size() == 1) {
				set = new StructuredSelection(selectedObjects);
			} else {
				set = new StructuredSelection();
			}

			// asyncExec defers the selection until the current UI work has finished, after
			// addSelectedSoftware has called populate and reset the view's input.
			EnvironmentalPolicySoftwareTab.this.parentSection.group.getDisplay().asyncExec(new SetSelectionRunnable(set, this.softwareAdditionListener));

			// The new or changed entries are returned, so an add that changed nothing returns an
			// empty array.
			return selectedObjects.toArray(new ModelObject[selectedObjects.size()]);
		}

	}

	/**
	 * Only updates matter to this tab; the added, committed, promoted and inbound-change callbacks
	 * do nothing.
	 */
	public void modelAdded(VersionedModelObject modelObject) {
		;
	}

	/**
	 * An update to the policy shown in this section refreshes only the browse view, with the
	 * updated object.
	 */
	public void modelUpdated(VersionedModelObject modelObject, ModelObject... commitModelObjects) {

		if (isInterestingChange(modelObject)) {
			
			if (this.browseExtraSoftware != null) {
				this.browseExtraSoftware.refresh(modelObject);
			}	
		}
	}

	/**
	 * Matches on policy id rather than identity, so another instance of the same policy counts;
	 * returns false when the section has no policy or the object is not a policy.
	 */
	protected boolean isInterestingChange(VersionedModelObject modelObject) {
		
		if (this.parentSection.getModelObject() == null) {
			return false;
		}
		
		if (! (modelObject instanceof EnvironmentalPolicy)) {
			return false;
		}
		
		return this.parentSection.getModelObject().getId().equals(((EnvironmentalPolicy)modelObject).getId());
	}

	public void modelCommitted(VersionedModelObject modelObject) {
		;
	}

	public void modelPromoted(VersionedModelObject modelObject) {
		;
	}

	public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
		;
	}

	/**
	 * Applies a prepared selection to the selected-software view on the UI thread.
	 */
	private final class SetSelectionRunnable implements Runnable {

		private final IStructuredSelection set;
		private final SelectedExtraSoftwareVisualization softwareAdditionListener;

		private SetSelectionRunnable(IStructuredSelection set, SelectedExtraSoftwareVisualization selectedExtraSoftware) {
			this.set = set;
			this.softwareAdditionListener = selectedExtraSoftware;
		}

		public void run() {
			this.softwareAdditionListener.setSelection(this.set);
		}

	}

}

/*
 * Shows the extra software that can be browsed for a delivery package, and adds the user's picks
 * to that package. doCreateControls builds the group and its BrowseExtraSoftwareVisualization, and
 * registers the section with DeliveryDataService so that inbound library and pack changes re-run
 * modelChanged on the UI thread. modelChanged and modelUpdated recompute enablement from the
 * delegation rules and refresh the visualization. addSelectedSoftware applies AddSelectedSoftware
 * through applyChanges, which writes include entries, optional requirements or component
 * requirements into the package, then posts the result selection to softwareAdditionListener. The
 * removal and version-change methods do nothing or report false or null.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.OptionalRequirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.BrowseExtraSoftwareVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IPackageSoftwareProvider;
import com.privavik.pulse.tools.delivery.admin.pages.SelectedExtraSoftwareVisualization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

public class PackageBrowseExtraSoftwareSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IInboundModelObjectsListener, IPackageSoftwareProvider
{

	/**
	 * Root control of the section; later asynchronous work checks its disposal before touching
	 * widgets.
	 */
	private TransGroup availableSoftwareGroup;
	private BrowseExtraSoftwareVisualization extraSoftware;
	/**
	 * Prefix for the group's automation id, which becomes this value followed by
	 * ".availablesoftware".
	 */
	private String automationProductBase;
	
	/**
	 * Receives the selection after an addition; SetSelectionRunnable dereferences it, so it must
	 * be set through setSoftwareAdditionListener before addSelectedSoftware runs.
	 */
	private SelectedExtraSoftwareVisualization softwareAdditionListener;
	
	public PackageBrowseExtraSoftwareSection(String automationProductBase, IAdminDashboard dashboard)
	{
		super(dashboard);
		this.automationProductBase = automationProductBase;
	}
	
	@Override
	protected Control doCreateControls(Composite parent)
	{
		availableSoftwareGroup = new TransGroup(
			automationProductBase + ".availablesoftware", getDashboard().getBranding(), parent);
		// Registered here so library and pack changes arriving from the data service reload this
		// section, and removed again when the group is disposed.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		availableSoftwareGroup.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(PackageBrowseExtraSoftwareSection.this);
			}
		});

		GridData availableRepositoryGridData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		availableSoftwareGroup.setLayoutData(availableRepositoryGridData);
		availableSoftwareGroup.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_GROUP));
		GridLayout availableRepositoryLayout = GridLayoutUtil.toGroupLayout(new GridLayout());
		// The group's vertical spacing is 2 on macOS and 5 on every other OS.
		availableRepositoryLayout.verticalSpacing = "macosx".equals(Platform.getOS()) ? 2 : 5;
		availableSoftwareGroup.setLayout(availableRepositoryLayout);

		// Passes this section, which implements IPackageSoftwareProvider, as the visualization's
		// second argument.
		extraSoftware = new BrowseExtraSoftwareVisualization(getDashboard(), this);
		extraSoftware.createControls(availableSoftwareGroup, AdminHelpLink.package_software_available_extra_software);

		return availableSoftwareGroup;
	}

	/**
	 * Scans the objects in order and reacts to the first match only, then breaks, so there is at
	 * most one refresh per call; for example [IDValue, DeliveryPackageReferencedPack,
	 * DeliveryPackage] refreshes once and leaves enablement untouched.
	 */
	@Override
	protected void modelUpdated(ModelObject... objects)
	{
		for (ModelObject object : objects)
		{
			if (object instanceof DeliveryPackageReferencedPack)
			{
				extraSoftware.refresh();
				break;
			}
			else if (object instanceof DeliveryPackage)
			{
				// A change to the package itself may change delegation rights, so enablement is
				// re-evaluated before refreshing and re-laying out.
				setSectionEnablement(DelegationAccessControlUtil.isPackageSectionAllowed(getModelObject(), DelegationAccessControlUtil.PackageDelegationSettings.SOFTWARE));
				extraSoftware.refresh();
				availableSoftwareGroup.layout(true, true);
				break;
			}
		}
	}

	@Override
	protected void modelChanged()
	{
		// With no package yet there is nothing to show, so enablement and input stay as they are.
		if (getModelObject()==null) return;
		setSectionEnablement(DelegationAccessControlUtil.isPackageSectionAllowed(getModelObject(), DelegationAccessControlUtil.PackageDelegationSettings.SOFTWARE));
		// Setting the input and then clearing the search shows the whole list for the current
		// package.
		extraSoftware.setInput(getModelObject());
		extraSoftware.cleanSearch();
	}
	
	private void setSectionEnablement(boolean flag)
	{
		// Also reached from asyncExec runnables that may run after the group is gone.
		if (availableSoftwareGroup.isDisposed()) return;
		availableSoftwareGroup.setActionsEnabled(flag);
		availableSoftwareGroup.setChildrenEnabled(flag);
		availableSoftwareGroup.layout(true, true);
	}

	@Override
	public void receivedInboundModelChanges(Set<ModelObject> created, Set<ModelObject> flushed)
	{
		// One reload covers both sets; asyncExec runs modelChanged later on the UI thread, and the
		// runnable drops the reload if the group was disposed in the meantime.
		if (hasInterestingChange(created) || hasInterestingChange(flushed))
		{
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run()
				{
					if (availableSoftwareGroup.isDisposed()) return;
					modelChanged();
				}
			});
		}
	}

	/**
	 * True as soon as any object is a third-party library, library version, software pack or pack
	 * version; an empty set gives false.
	 */
	private boolean hasInterestingChange(Set<ModelObject> objects)
	{
		for (ModelObject object : objects)
		{
			if (object instanceof ThirdPartyLibrary)
			{
				return true;
			}
			else if (object instanceof ThirdPartyLibraryVersion)
			{
				return true;
			}
			else if (object instanceof SoftwarePack)
			{
				return true;
			}
			else if (object instanceof SoftwarePackVersion)
			{
				return true;
			}
		}
		return false;
	}

	public void setSoftwareAdditionListener(final SelectedExtraSoftwareVisualization softwareAdditionListener)
	{
		this.softwareAdditionListener = softwareAdditionListener;
	}
	
	/**
	 * Change applied to the target package by applyChanges; it turns each selected model object
	 * into the matching package entry and returns the objects it modified.
	 */
	private final class AddSelectedSoftware implements IApplyModelChanges<DeliveryPackage>
	{
		private final List<ModelObject> selected;

		public AddSelectedSoftware(List<ModelObject> selected)
		{
			this.selected = selected;
		}

		@Override
		public ModelObject[] apply(DeliveryPackage target)
		{
			ModelObject[] modifiedObjects = new ModelObject[0];

			// A null selection gives an empty array and schedules no selection update.
			if (selected == null)
			{
				return modifiedObjects;
			}

			List<ModelObject> modObjects = new ArrayList<ModelObject>();
			for (ModelObject selectedObject : selected)
			{
				if (selectedObject instanceof ExposedIU)
				{
					// The included-IU set is created lazily and attached to the package before the
					// first entry is added.
					SortedSet<DeliveryPackageIncludeExposedIU> iius = target.getIncludedIUs();
					if (iius == null)
					{
						iius = new TreeSet<DeliveryPackageIncludeExposedIU>();
						target.setIncludedIUs(iius);
					}
				
					ExposedIU iu = (ExposedIU) selectedObject;
					DeliveryPackageIncludeExposedIU packIU = new DeliveryPackageIncludeExposedIU();
					packIU.setId(iu.getInstallableUnitId());
					// The reference is the id of the parent pack version (PACK) or library version
					// (LIBRARY); an IU with any other parent is skipped without change.
					if (iu.getParent() instanceof SoftwarePackVersion)
					{
						packIU.setFrom(DeliveryPackageIncludeExposedIU.IncludeFrom.PACK);
						packIU.setReference(((SoftwarePackVersion) iu.getParent()).getId());
					}
					else if (iu.getParent() instanceof ThirdPartyLibraryVersion)
					{
						packIU.setFrom(DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY);
						packIU.setReference(((ThirdPartyLibraryVersion) iu.getParent()).getId());
					}
					else
					{
						// unsupported type of parent
						continue;
					}
					// TreeSet.contains compares by ordering, so an entry that is already included
					// is neither added again nor reported as modified.
					if (!iius.contains(packIU))
					{
						iius.add(packIU);
						modObjects.add(packIU);
					}
				}
				else if (selectedObject instanceof ExposedSoftware)
				{
					SortedSet<DeliveryPackageIncludeExposedSoftware> iis = target.getIncludedSoftware();
					if (iis == null)
					{
						iis = new TreeSet<DeliveryPackageIncludeExposedSoftware>();
						target.setIncludedSoftware(iis);
					}
					
					ExposedSoftware software = (ExposedSoftware) selectedObject;
					DeliveryPackageIncludeExposedSoftware packSoftware = new DeliveryPackageIncludeExposedSoftware();
					// The exposed software's parent must be a SoftwarePackVersion; the cast throws
					// ClassCastException otherwise.
					packSoftware.setReference(((SoftwarePackVersion) software.getParent()).getId());
					packSoftware.setId(software.getSoftwareId());
					if (!iis.contains(packSoftware))
					{
						modObjects.add(packSoftware);
						iis.add(packSoftware);
					}
				}
				else if (selectedObject instanceof OptionalRequirement)
				{
					SortedSet<DeliveryPackageIncludeExposedSoftware> iis = target.getIncludedSoftware();
					if (iis == null)
					{
						iis = new TreeSet<DeliveryPackageIncludeExposedSoftware>();
						target.setIncludedSoftware(iis);
					}
					
					OptionalRequirement requirement = (OptionalRequirement) selectedObject;
					// The requirement's grandparent is the exposed software, and that software's
					// parent is the pack version that holds it.
					ExposedSoftware software = requirement.getParent().getParent();
					SoftwarePackVersion pack = (SoftwarePackVersion) software.getParent();
					
					DeliveryPackageIncludeExposedSoftware packSoftware = null;
					// Reuses an existing entry with the same software id and pack reference, so
					// the optional requirement attaches to software that is already included
					// rather than to a duplicate.
					for (DeliveryPackageIncludeExposedSoftware candidate : iis)
					{
						if (candidate.getId().equals(software.getSoftwareId()) && candidate.getReference().equals(pack.getId()))
						{
							packSoftware = candidate;
							break;
						}
					}
					if (packSoftware==null)
					{
						packSoftware = new DeliveryPackageIncludeExposedSoftware();
						packSoftware.setReference(pack.getId());
						packSoftware.setId(software.getSoftwareId());
						if (!iis.contains(packSoftware))
						{
							iis.add(packSoftware);
						}
					}
					// The entry is reported as modified even when it already existed, because its
					// optional list changed.
					packSoftware.addOptional(new IDValue(requirement.getId()));
					modObjects.add(packSoftware);
				}
				else if (selectedObject instanceof SoftwarePackVersionComponent)
				{
					SoftwarePackVersionComponent component = (SoftwarePackVersionComponent) selectedObject;
					// Component requirements go on the primary pack's requirements, which are
					// created on first use; both the IDValue and the package are reported, so this
					// branch alone yields an empty selection.
					DeliveryPackagePackRequirements requirements = AdvancedTeamDelegationHelper.getPrimaryPack(target).getRequirements();
					if (requirements==null)
					{
						requirements = new DeliveryPackagePackRequirements();
						AdvancedTeamDelegationHelper.getPrimaryPack(target).setRequirements(requirements);
					}
					IDValue value = new IDValue(component.getId());
					requirements.addComponent(value);
					modObjects.add(value);
					modObjects.add(target);
				}
			}
			
			// only a single modified object is selected afterwards
			final IStructuredSelection selection;
			// For example, adding one new IU yields one object, and that entry is selected; adding
			// one component yields two objects, so the selection is cleared.
			if (modObjects.size() == 1)
			{
				selection = new StructuredSelection(modObjects);
			}
			else
			{
				selection = new StructuredSelection();
			}
			// Posted asynchronously, so the listener sees the selection only after apply has
			// returned.
			availableSoftwareGroup.getDisplay().asyncExec(new SetSelectionRunnable(selection));

			modifiedObjects = modObjects.toArray(new ModelObject[modObjects.size()]);
			
			return modifiedObjects;
		}
	}

	/**
	 * Returns a new empty list on each call, so nothing is offered for removal from this section.
	 */
	@Override
	public List<ModelObject> getRemovableSoftware()
	{
		return new ArrayList<ModelObject>();
	}

	@Override
	public void addSelectedSoftware(List<ModelObject> selected)
	{
		// TODO check that they all have the same parent and parent is not yet included
		applyChanges(new AddSelectedSoftware(selected));
		// Refreshes so the browse view reflects the entries that were just included.
		extraSoftware.refresh();
	}

	/**
	 * Does nothing; both canChangeVersion overloads report false.
	 */
	@Override
	public void changeVersion(ModelObject versionOwner, Object newVersion)
	{
	}

	@Override
	public boolean canChangeVersion(DeliveryPackageIncludeExposedIU software)
	{
		return false;
	}

	@Override
	public boolean canChangeVersion(DeliveryPackageIncludeExposedSoftware software)
	{
		return false;
	}

	/**
	 * Returns null rather than an empty set.
	 */
	@Override
	public SortedSet<Version> getExposedSoftwareVersions(DeliveryPackageIncludeExposedSoftware packageExposedSoftware, IPackageDependencyProvider provider, SortedSet<SoftwarePackVersion> packVersions)
	{
		return null;
	}

	@Override
	public void removeSelectedSoftware(List<ModelObject> selected)
	{
	}

	/**
	 * Reports true, which fits the OptionalRequirement branch of AddSelectedSoftware.
	 */
	@Override
	public boolean allowsOptionalExposedSoftware()
	{
		return true;
	}
	
	/**
	 * Posts a reload of the current package into the visualization, unless the group is already
	 * disposed.
	 */
	public void refreshOnUIThread()
	{
		if (!availableSoftwareGroup.isDisposed()) availableSoftwareGroup.getDisplay().asyncExec(new RefreshOnUITrheadRunnable());
	}

	private final class RefreshOnUITrheadRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// Skips the reload while no package is set.
			if (getModelObject() == null)
			{
				return;
			}
			extraSoftware.setInput(getModelObject());
		}
	}
	
	/**
	 * Carries a selection computed in AddSelectedSoftware to softwareAdditionListener when the
	 * display runs it.
	 */
	private final class SetSelectionRunnable implements Runnable
	{
		private final IStructuredSelection selection;

		private SetSelectionRunnable(IStructuredSelection selection)
		{
			this.selection = selection;
		}

		@Override
		public void run()
		{
			softwareAdditionListener.setSelection(selection);
		}
	}
	
}

/*
 * Stacked parent page for one software pack family, holding a family page and a package details
 * page under the keys Page.PACK and Page.PACKAGE; subclasses supply both pages, the installer XML
 * and the sequence ID. selectAndReveal, open listeners and created-package callbacks decide which
 * page is on top and which package it shows. showNewPackageWizard runs an isolated child sequence
 * machine built from an installer definition and registers this page to be told of the created
 * package. The page stays registered with the DeliveryDataService singleton until it is disposed,
 * and it returns to the family page when the shown package changes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryPackageAccessControl;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemWideDeliveryPackageAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.SoftwarePackActionContainer;
import com.privavik.pulse.tools.delivery.admin.contexts.IAccessControlContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.model.AccessPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.model.AddNewPackageForFamily;
import com.privavik.pulse.tools.delivery.admin.model.AddPackagePackageItem;
import com.privavik.pulse.tools.delivery.admin.model.LicensingPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.model.OpenPackageDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.PackageCapability;
import com.privavik.pulse.tools.delivery.admin.model.PreferencesCapability;
import com.privavik.pulse.tools.delivery.admin.model.ProjectsCapability;
import com.privavik.pulse.tools.delivery.admin.model.SecurityPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackFamilyNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage.Page;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public abstract class SoftwarePackFamilyDetailsPage extends
		StackParentDetailsPage<SoftwarePackFamily> implements
		SoftwarePackContext.IDeliveryPackageCreationCallback, IInboundModelObjectsListener, IShowGetPacks {

	/**
	 * Registers for inbound model changes, and the dispose listener unregisters again so the
	 * singleton service stops calling into a disposed widget.
	 */
	public SoftwarePackFamilyDetailsPage(Composite parent, IAdminDashboard dashboard) {
		super("softwarepackfamilydetails", parent, dashboard);
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(SoftwarePackFamilyDetailsPage.this);
			}
		});
	}

	@Override
	protected ConsoleDetailsPage createStackedPages(Composite container) {
		// Each factory may return null, and then that page is neither created nor registered. The
		// family page gets system-wide access control, while the package page gets per-package
		// control. The returned value is the family page, which may be null.
		SoftwarePackFamilyPage packPage = getSoftwarePackFamilyPage(container);
		if (packPage != null) {
			packPage.setAccessControl(new SystemWideDeliveryPackageAccessControl());
			packPage.createControl();
			registerStackPage(Page.PACK, packPage);
			registerListeners(packPage);
		}
		PackageDetailsPage detailsPage = getPackageDetailsPage(container);
		if (detailsPage != null) {
			detailsPage.setAccessControl(new DeliveryPackageAccessControl());
			detailsPage.createControl();
			registerStackPage(Page.PACKAGE, detailsPage);
		}
		return packPage;
	}

	/**
	 * Adds two open listeners to the family page: one built with Page.PACKAGE and this parent
	 * page, and one that opens the new-package wizard.
	 */
	protected void registerListeners(final SoftwarePackFamilyPage packPage) {
		packPage.addOpenListener(new SetPageOpenListener<DeliveryPackage>(Page.PACKAGE,
				this));
		packPage.addOpenListener(new AddPackageOpenListener(packPage));
	}

	/**
	 * Reacts only when the first selected element is the add-package placeholder item; any other
	 * element is left to the other listeners.
	 */
	protected final class AddPackageOpenListener implements IOpenListener {

		private SoftwarePackFamilyPage packPage;

		public AddPackageOpenListener(SoftwarePackFamilyPage packPage) {
			this.packPage = packPage;
		}

		@Override
		public void open(OpenEvent event) {
			// Assumes the viewer sends a structured selection; with an empty selection
			// getFirstElement gives null, which fails the instanceof check, so nothing happens.
			Object selectionElement = ((IStructuredSelection) event
					.getSelection()).getFirstElement();
			if (selectionElement instanceof AddPackagePackageItem) {
				// The family page's master node must be a SoftwarePackFamilyNode here, or the cast
				// throws.
				SoftwarePackFamily softwarePackFamily = ((SoftwarePackFamilyNode) packPage.getMasterNode())
						.getSoftwarePackFamily();
				showNewPackageWizard(softwarePackFamily);
			}
		}
	}

	protected abstract SoftwarePackFamilyPage getSoftwarePackFamilyPage(Composite container);
	protected abstract PackageDetailsPage getPackageDetailsPage(Composite container);
	
	@Override
	public void setPageLayout() {
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));
	}

	/**
	 * The parent shows no message or title of its own, so both getters return null.
	 */
	@Override
	public String getPageMessage() {
		return null;
	}

	@Override
	public String getPageTitle() {
		return null;
	}

	/**
	 * Maps a requested object to a top page. For example, a ProjectsCapability for package P puts
	 * P on the package page, raises it and selects the Configuration tab. A
	 * LicensingPolicyCapability only raises the family page. Other capabilities and unknown
	 * objects change nothing.
	 */
	@Override
	public void selectAndReveal(Object object) {
		if (object instanceof DeliveryPackage) {
			PackageDetailsPage page = (PackageDetailsPage) getPage(Page.PACKAGE);
			// The model is set before raising the page, so the page never shows on top with the
			// previous package.
			page.setModelObject((DeliveryPackage) object);
			setTopPage(Page.PACKAGE);
		} else if (object instanceof SoftwarePack) {
			setTopPage(Page.PACK);
		} else if (object instanceof SoftwarePackFamily) {
			setTopPage(Page.PACK);
		} else if (object instanceof PackageCapability) {
			PackageCapability capability = (PackageCapability) object;
			if (isConfigurationCapability(capability)) {
				DeliveryPackage deliveryPackage = capability.getDeliveryPackage();
				PackageDetailsPage page = (PackageDetailsPage) getPage(Page.PACKAGE);
				page.setModelObject(deliveryPackage);
				setTopPage(Page.PACKAGE);
				// The tab is selected only after the page is on top and holds the capability's
				// package.
				page.setSelectedTab(PackageDetailsPage.Tab.CONFIGURATION);
			} else if (capability instanceof LicensingPolicyCapability) {
				setTopPage(Page.PACK);
			}
		} else if (object instanceof OpenPackageDetailsTab) {
			OpenPackageDetailsTab openPackageDetails = (OpenPackageDetailsTab) object;
			PackageDetailsPage packDetails = (PackageDetailsPage) getPage(Page.PACKAGE);
			packDetails.setModelObject(openPackageDetails.getDeliveryPackage());
			setTopPage(Page.PACKAGE);
			packDetails.setSelectedTab(openPackageDetails.getTab());
		} else if (object instanceof AddNewPackageForFamily) {
			AddNewPackageForFamily openNewPackageForFamily = (AddNewPackageForFamily) object;
			// The family page gets the requested family before it is raised, and only then does
			// the wizard open for that same family.
			SoftwarePackFamilyPage familyPage = (SoftwarePackFamilyPage) getPage(Page.PACK);
			familyPage.setModelObject(openNewPackageForFamily
					.getSoftwarePackFamily());
			setTopPage(Page.PACK);;
			showNewPackageWizard(openNewPackageForFamily
					.getSoftwarePackFamily());
		}
	}

	/**
	 * Returns true for the four capability kinds that selectAndReveal sends to the package page's
	 * Configuration tab: projects, preferences, access policy and security policy.
	 */
	private boolean isConfigurationCapability(PackageCapability capability) {
		if (capability instanceof ProjectsCapability) {
			return true;
		}
		if (capability instanceof PreferencesCapability) {
			return true;
		}
		if (capability instanceof AccessPolicyCapability) {
			return true;
		}
		if (capability instanceof SecurityPolicyCapability) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a child machine from the dashboard's sequence machine under getCreateSequenceID,
	 * creates a context and a SoftwarePackActionContainer on this shell, and takes the installer
	 * instance from the scoped context. It then loads the subclass's installer XML and merges it
	 * into that instance. If the definition cannot be loaded, an error naming the family ID is
	 * reported and the machine never runs.
	 */
	protected void showNewPackageWizard(SoftwarePackFamily softwarePackFamily) {
		ISequenceMachine machine = getDashboard().getContextProvider()
				.getSequenceMachine()
				.newIsolatedChildMachine(getCreateSequenceID());
		IBaseContextProvider ctx = InstallerContextProvider
				.createContext(machine);
		SoftwarePackActionContainer container = new SoftwarePackActionContainer(
				getShell());
		ctx.setContainer(container);
		IScopedContextProvider scopedCtx = ctx.scopedContext(container);
		MInstallerInstance installerInstance = scopedCtx
				.getContext(IInstallerInstanceContext.class)
				.getInstallerInstance();
		ValidatedModelMarshaller marshaller = ValidatedModelMarshaller
				.getInstance();
		MInstallerDefinition definition = null;
		// Any exception from unmarshalling, including validation, ends the wizard before anything
		// is merged or run.
		try {
			definition = marshaller
					.unmarshalDefinition(getSequencesInstallerXML());
		} catch (Exception exc) {
			DeliveryErrorService
					.getDefault()
					.handle(IStatus.ERROR,
							0,
							"No valid installer definition found for latest version of pack ["
									+ softwarePackFamily.getId() + "]", exc);
			return;
		}
		// The definition must be merged and the starting context filled before run, which is the
		// final step.
		installerInstance.mergeWith(definition);
		scopedCtx
				.getContext(IAccessControlContext.class).setParentControl(this);
		updateStartingContext(softwarePackFamily, scopedCtx);
		// and run
		machine.run(ctx, container);
	}

	protected abstract URI getSequencesInstallerXML();

	protected abstract String getCreateSequenceID();

	/**
	 * Hands the family to the wizard's SoftwarePackContext with the explicit-pack flag false, and
	 * adds this page as a creation callback so a created package comes back through
	 * packageCreated.
	 */
	protected void updateStartingContext(SoftwarePackFamily model,
			IScopedContextProvider scopedCtx) {
		SoftwarePackContext ctx = scopedCtx
				.getContext(SoftwarePackContext.class);
		ctx.setSoftwarePackFamily(model);
		ctx.setExplicitSoftwarePack(false);
		ctx.addPackageCreationCallback(this);
	}

	@Override
	public void packageCreated(DeliveryPackage pack) {
		final StackChildDetailsPage page = (StackChildDetailsPage) getPage(Page.PACKAGE);
		page.setModelObject(pack);
		setTopPage(Page.PACKAGE);
	}
	
	@Override
	public void receivedInboundModelChanges(Set<ModelObject> addedObjects,
			Set<ModelObject> changedObjects) {
		final List<DeliveryPackage> interstingPacks = new ArrayList<DeliveryPackage>();
		containsInterestingObject(changedObjects, interstingPacks); 
		if (interstingPacks.isEmpty())
			return;
		// only the first changed package is checked against the shown page
		final DeliveryPackage pack = interstingPacks.get(0);
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				StackChildDetailsPage page = getPage(Page.PACKAGE);
				// The package page counts as visible only when it is the layout's current top
				// control; a missing or hidden page leaves the stack unchanged.
				boolean isPageVisible = page != null && getLayout().topControl == page;
				if (!isPageVisible) return;
				// The comparison is by object identity, so an equal but distinct instance of the
				// package does not trigger the switch.
				boolean isInterestingPage = ((PackageDetailsPage) page).getModelObject() == pack;
				if (isInterestingPage)
					setTopPage(Page.PACK);
			}
		});
	}
	
	/**
	 * Appends every DeliveryPackage in the set's iteration order, so which package counts as first
	 * depends on that order.
	 */
	private void containsInterestingObject(Set<ModelObject> objects,
			List<DeliveryPackage> interstingPacks) {
		for (ModelObject obj : objects) {
			if (obj instanceof DeliveryPackage) {
				interstingPacks.add((DeliveryPackage) obj);
			}
		}
	}
}

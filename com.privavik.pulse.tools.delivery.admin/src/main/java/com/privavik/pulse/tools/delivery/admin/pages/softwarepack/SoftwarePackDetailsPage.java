/*
 * Shows a stack of two child pages, one for a software pack and one for a single delivery package,
 * and switches between them in response to opens, reveal requests and model changes. Subclasses
 * build the two pages; this class registers them under the Page keys and raises one with
 * setTopPage. The page listens to DeliveryDataService for inbound model changes from construction
 * until it is disposed. showNewPackageWizard either sends the user to the Get Packs wizard when a
 * required pack is absent, or runs the pack's create sequence. packageCreated is called back when
 * that sequence creates a package.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.IContent;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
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
import com.privavik.pulse.tools.delivery.admin.model.AddNewPackageForPack;
import com.privavik.pulse.tools.delivery.admin.model.AddPackagePackageItem;
import com.privavik.pulse.tools.delivery.admin.model.LicensingPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.model.OpenPackageDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.PackageCapability;
import com.privavik.pulse.tools.delivery.admin.model.PreferencesCapability;
import com.privavik.pulse.tools.delivery.admin.model.ProjectsCapability;
import com.privavik.pulse.tools.delivery.admin.model.SecurityPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;

import java.util.ArrayList;
import java.util.Iterator;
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

public abstract class SoftwarePackDetailsPage extends
		StackParentDetailsPage<SoftwarePack> implements
		SoftwarePackContext.IDeliveryPackageCreationCallback, IInboundModelObjectsListener,
		IShowGetPacks {

	/**
	 * Keys under which the two child pages are registered and later looked up with getPage or
	 * raised with setTopPage.
	 */
	public enum Page{PACK,PACKAGE}
	
	public SoftwarePackDetailsPage(Composite parent, IAdminDashboard dashboard) {
		super("softwarepackdetails", parent, dashboard);
		// The listener added here is removed by the dispose listener below, so the shared service
		// stops calling this page once its widget is gone.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(SoftwarePackDetailsPage.this);
			}
		});
	}

	/**
	 * Builds both child pages through the abstract factory methods and returns the pack page to
	 * the parent class.
	 */
	protected ConsoleDetailsPage createStackedPages(Composite parent) {
		SoftwarePackPage softwarePackPage = getSoftwarePackPage(parent);
		softwarePackPage.setAccessControl(new SystemWideDeliveryPackageAccessControl());
		if (softwarePackPage != null) {
			softwarePackPage.createControl();
			registerStackPage(Page.PACK, softwarePackPage);
			// Open listeners are attached only to the pack page; the package page gets none here.
			registerListeners(softwarePackPage);
		}
		PackageDetailsPage packageDetailsPage = getPackageDetailsPage(parent);
		packageDetailsPage.setAccessControl(new DeliveryPackageAccessControl());
		if (packageDetailsPage != null) {
			packageDetailsPage.createControl();
			registerStackPage(Page.PACKAGE, packageDetailsPage);
		}
		
		return softwarePackPage;
	}

	protected void registerListeners(SoftwarePackPage softwarePackPage) {
		// Both listeners receive every open event on the pack page; the second one acts only when
		// the opened element is the add-package item.
		softwarePackPage.addOpenListener(new SetPageOpenListener<DeliveryPackage>(Page.PACKAGE,SoftwarePackDetailsPage.this));
		softwarePackPage.addOpenListener(new AddPackageOpenListener(softwarePackPage));
	}

	protected abstract SoftwarePackPage getSoftwarePackPage(Composite parent);

	protected abstract PackageDetailsPage getPackageDetailsPage(Composite parent);
	
	/**
	 * Opens the new-package wizard for the pack shown as the pack page's master node when the
	 * add-package row is opened.
	 */
	protected final class AddPackageOpenListener implements IOpenListener {
		
		private SoftwarePackPage packPage;
		
		public AddPackageOpenListener(SoftwarePackPage packPage) {
			super();
			this.packPage = packPage;
		}

		public void open(OpenEvent event) {
			// Only the first selected element is checked, so a multi-selection whose first element
			// is not the add-package item does nothing.
			Object obj = ((IStructuredSelection)event.getSelection()).getFirstElement();
			if (obj instanceof AddPackagePackageItem) {
				// The master node must be a SoftwarePackNode here, otherwise the cast throws
				// ClassCastException.
				SoftwarePack softwarePack = ((SoftwarePackNode)packPage.getMasterNode()).getSoftwarePack();
				showNewPackageWizard(softwarePack);
			}
		}
		
	}


	public void setPageLayout() {
		GridLayout gridLayout = new GridLayout();
		setLayout(GridLayoutUtil.toPageLayout(gridLayout));
	}
	
	public String getPageMessage() {
		return null;
	}

	public String getPageTitle() {
		return null;
	}

	/**
	 * Tests the object's type in a fixed order and returns after the first match; an object of any
	 * other type leaves the shown page unchanged.
	 */
	public void selectAndReveal(Object object) {
		if (object instanceof DeliveryPackage) {
			DeliveryPackage entryPackage = (DeliveryPackage)object;
			PackageDetailsPage packageDetailsPage = (PackageDetailsPage)getPage(Page.PACKAGE);
			// The package is set on the page before the page is raised.
			packageDetailsPage.setModelObject(entryPackage);
			setTopPage(Page.PACKAGE);
			return;
		}
		
		if (object instanceof SoftwarePack) {
			setTopPage(Page.PACK);
			return;
		}
		
		// A Projects, Preferences, AccessPolicy or SecurityPolicy capability opens its package on
		// the configuration tab, and a licensing capability raises the pack page.
		if (object instanceof PackageCapability) {
			PackageCapability pc = (PackageCapability)object;
			if (isConfigurationCapability(pc)) {
				DeliveryPackage entryPackage = pc.getDeliveryPackage();
				PackageDetailsPage packageDetailsPage = (PackageDetailsPage)getPage(Page.PACKAGE);
				packageDetailsPage.setModelObject(entryPackage);
				setTopPage(Page.PACKAGE);
				packageDetailsPage.setSelectedTab(PackageDetailsPage.Tab.CONFIGURATION);
			} else if (pc instanceof LicensingPolicyCapability) {
				setTopPage(Page.PACK);
			}
			// A capability of any other type returns without changing the shown page.
			return;
		}
		
		if (object instanceof OpenPackageDetailsTab) {
			OpenPackageDetailsTab openPackageConfig = (OpenPackageDetailsTab)object;
			PackageDetailsPage packageDetailsPage = (PackageDetailsPage)getPage(Page.PACKAGE);
			packageDetailsPage.setModelObject(openPackageConfig.getDeliveryPackage());
			setTopPage(Page.PACKAGE);
			// The tab is selected only after the package page has been raised.
			packageDetailsPage.setSelectedTab(openPackageConfig.getTab());
			return;
		}
		
		if (object instanceof AddNewPackageForPack) {
			AddNewPackageForPack addNewPackageForPack = (AddNewPackageForPack)object;
			SoftwarePackPage page = (SoftwarePackPage)getPage(Page.PACK);
			// The pack page is given the pack before the wizard starts.
			page.setModelObject(addNewPackageForPack.getSoftwarePack());
			setTopPage(Page.PACK);
			showNewPackageWizard(addNewPackageForPack.getSoftwarePack());
			return;
		}
	}

	/**
	 * Exactly four capability types count as configuration capabilities; any other type returns
	 * false.
	 */
	private boolean isConfigurationCapability(PackageCapability pc) {
		if (pc instanceof ProjectsCapability)
			return true;
		if (pc instanceof PreferencesCapability)
			return true;
		if (pc instanceof AccessPolicyCapability)
			return true;
		if (pc instanceof SecurityPolicyCapability)
			return true;
		return false;
	}

	/**
	 * Works on the last element of the pack's versions. It checks that any required packs are
	 * present, builds an isolated sequence machine for the version's create sequence, loads and
	 * merges the version's installer definition, fills in the starting contexts, and runs the
	 * machine. Each failure path reports or redirects and returns before anything runs.
	 */
	protected void showNewPackageWizard(SoftwarePack softwarePack) {
		SoftwarePackVersion softwarePackVersion = softwarePack.getVersions().last();
		boolean needsGetPacks = false;
		// A JetBrains-family version needs the IntelliJ family to exist with at least one pack.
		// Any other version may name a required pack in its required.secondary.pack.id parameter.
		if (JetBrainsPackVersionUtil.isJetBrainsFamily(softwarePackVersion)) {
			SoftwarePackFamily intellijFamily = AdminConsoleRoot.getRoot().getPackFamilyByID(JetBrainsPackVersionUtil.INTELLIJ_FAMILY);
			if (intellijFamily == null || intellijFamily.getPacks().isEmpty())
				needsGetPacks = true;
		} else {
			String requiredSecondaryID = softwarePackVersion.getParameter("required.secondary.pack.id");
			if(requiredSecondaryID != null) {
				// Trimming lets a blank value count as no requirement: for example "  " becomes ""
				// with length 0, so no pack lookup is done.
				requiredSecondaryID = requiredSecondaryID.trim();
				if (requiredSecondaryID.length() > 0) {
					SoftwarePack requiredPack = AdminConsoleRoot.getRoot().getPackByID(requiredSecondaryID);
					if (requiredPack == null)
						needsGetPacks = true;
				}
			}
		}
		// When a prerequisite is absent, the Get Packs wizard is shown instead, and the
		// new-package flow is not started.
		if (needsGetPacks) {
			GetPacksService.getInstance().showGetPacksWizard(getShell(), dashboard);
			return;
		}
		
		IScopedContextProvider currentContext = getDashboard().getContextProvider();
		IBaseContextProvider installerContext = null;
		ISequenceMachine sequenceMachine = null;
		IDValue createSequenceID = softwarePackVersion.getBindings().getCreateSequence();
		// The create-sequence ID must be non-null and non-empty. Otherwise an error is reported
		// and no wizard runs.
		if(createSequenceID != null && createSequenceID.getId() != null  && createSequenceID.getId().length()!=0 ){
			// The child machine is isolated and started from the dashboard's own sequence machine,
			// keyed by the create-sequence ID.
			sequenceMachine = currentContext.getSequenceMachine().newIsolatedChildMachine(createSequenceID.getId());
			installerContext = InstallerContextProvider.createContext(sequenceMachine);
		} else {
			DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "Latest version of pack ["+softwarePack.getId()+"] does not have a create-sequence defined", null);
			return;
		}

		SoftwarePackActionContainer actionContainer = new SoftwarePackActionContainer(getShell());

		installerContext.setContainer(actionContainer);

		// The action container set on the context just above is also the scope key for the
		// provider whose contexts are filled in below.
		IScopedContextProvider sp = installerContext.scopedContext(actionContainer);
		MInstallerInstance installerInstance = sp.getContext(IInstallerInstanceContext.class).getInstallerInstance();
		
		// Reads installer.xml from extensions/admin-console under the version's non-VC path on the
		// local system.
		IContent extensionFile = DataService.getInstance().getNonVCContentFromLocalSystem(softwarePackVersion.getNonVCPath().append("extensions/admin-console/installer.xml"));
		MInstallerDefinition installerDefinition = null;
		try {
			installerDefinition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(extensionFile.getPathOnLocalSystem());
		} catch (Exception e) {
			DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "No valid installer definition found for latest version of pack ["+softwarePack.getId()+"]", e);
			return;
		}
		installerInstance.mergeWith(installerDefinition);

		IDValue idv = softwarePackVersion.getBindings().getOptionalSoftware();
		if (idv != null) {
			// The optional software is looked up in the loaded definition by the ID bound in the
			// version. Without a binding it is left unset.
			installerInstance.setOptionalSoftware(installerDefinition.getOptionalSoftwareByID(idv.getId()));
		}
		
		IAccessControlContext contentAccessContext = sp.getContext(IAccessControlContext.class);
		contentAccessContext.setParentControl(this);
		
		// The starting contexts are filled in before the run so the sequence sees the pack, the
		// version and this page's creation callback.
		updateStartingContext(softwarePack, softwarePackVersion, sp);

		sequenceMachine.run(installerContext, actionContainer);
	}

	/**
	 * Writes the pack and version into the scoped SoftwarePackContext, marks the pack as explicit
	 * and registers this page so packageCreated can be called back.
	 */
	protected void updateStartingContext(SoftwarePack softwarePack,
			SoftwarePackVersion softwarePackVersion, IScopedContextProvider sp) {
		SoftwarePackContext softwarePackContext = sp.getContext(SoftwarePackContext.class);
		softwarePackContext.setSoftwarePack(softwarePack);
		softwarePackContext.setSoftwarePackVersion(softwarePackVersion);
		softwarePackContext.setExplicitSoftwarePack(true);
		softwarePackContext.addPackageCreationCallback(this);
	}

	/**
	 * Shows the newly created package by setting it on the package page and raising that page.
	 */
	public void packageCreated(DeliveryPackage deliveryPackage) {
		StackChildDetailsPage entryPackagePage = getPage(Page.PACKAGE);
		entryPackagePage.setModelObject(deliveryPackage);
		setTopPage(Page.PACKAGE);
	}
	
	
	/**
	 * Only the modified set is examined; the added set is ignored.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> added, Set<ModelObject> modified) {
		List<DeliveryPackage> changedWorkspaceObjects = new ArrayList<DeliveryPackage>();
		containsInterestingObject(modified, changedWorkspaceObjects);
		if (!changedWorkspaceObjects.isEmpty()) {
			// only the first changed package is checked against the shown page
			for (Iterator<DeliveryPackage> iterator = changedWorkspaceObjects.iterator(); iterator.hasNext();) {
				final DeliveryPackage fPack = iterator.next();
				// asyncExec queues the check on the display's UI thread, where the layout's top
				// control and the page's model are read when it runs.
				Display.getDefault().asyncExec(new Runnable() {
					
					public void run() {
						StackChildDetailsPage page = getPage(Page.PACKAGE);
						// Falls back to the pack page only if the package page is on top and shows
						// the very same package object, compared with ==.
						boolean isShown = page != null && getLayout().topControl == page;
						if (isShown && ((PackageDetailsPage)page).getModelObject() == fPack)
							setTopPage(Page.PACK);
					}
				});				
				return;
			}
		}
	}

	/**
	 * Appends every DeliveryPackage in the given set to the list without clearing it; other model
	 * objects are skipped.
	 */
	private void containsInterestingObject(Set<ModelObject> updatedMOs,
			List<DeliveryPackage> changedWorkspaceObjects) {
		for (Iterator<ModelObject> iterator = updatedMOs.iterator(); iterator
				.hasNext();) {
			ModelObject mo = iterator.next();
			boolean isInteresting = mo instanceof DeliveryPackage;
			if (isInteresting) {
				changedWorkspaceObjects.add((DeliveryPackage)mo);
			}
		}
	}
}

/*
 * Shows the secondary delivery packages linked to whichever principal package is selected
 * elsewhere, and offers actions to create, migrate, duplicate, detach and relink them. A principal
 * selection arrives through selectionChanged, which stores principalPackage and calls
 * changeSecondaryPackages to reload the table input and pick which of three stacked composites is
 * visible. Decorator changes, inbound promotions, outgoing secondary packages and package-creation
 * callbacks all lead to scheduleRefresh or setInputAndRefresh, which move the work onto the
 * display thread. These paths use the viewer, label, group and stack layout that createControls
 * builds.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.IContent;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.delegation.DelegatedPackagesMergeTool;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryPackageAccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.container.SoftwarePackActionContainer;
import com.privavik.pulse.tools.delivery.admin.contexts.IAccessControlContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DelegationAccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.IPackageChangedListener;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.DuplicatePackageDialog;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.GetPacksService;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesTableRenderer;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * One instance serves as the principal-selection listener, the decorator change listener, the
 * creation callback for the new-package wizard and a listener for inbound and outgoing model
 * changes, so all of these reach the same principalPackage state.
 */
public class SecondaryDeliveryPackagesSection implements
		IPackageChangedListener, ISelectionChangedListener,
		SoftwarePackContext.IDeliveryPackageCreationCallback, IInboundModelObjectsListener,
		IOutgoingChangesListener {

	/**
	 * Its input is replaced with a fresh sorted set of secondaries each time the principal or the
	 * model changes; setInput is never given a cumulative list.
	 */
	private TransTableViewer packagesViewer;
	private TransGroup group;
	private MigrateToSecondaryAction migrateToSecondaryAction;
	private DuplicateAction duplicateAction;
	private MakeStandaloneAction makeStandaloneAction;
	private ChangePrincipalAction changePrincipalAction;
	/**
	 * Volatile because requests can come from listener threads while the flag is cleared on the
	 * display thread. While it is true, further scheduleRefresh calls are dropped, so a burst of
	 * changes queues a single rebuild.
	 */
	private volatile boolean refreshing;
	/**
	 * These four images are looked up in createControls and are package-visible rather than
	 * private; nothing in this class reads them after loading.
	 */
	Image liveImage;
	Image promotableImage;
	Image committableImage;
	Image buildableImage;
	private ITransBrandingProvider branding;
	/**
	 * Null when the outer selection is empty or its first element is not a DeliveryPackage. The
	 * new and migrate actions are enabled only while it is set, and the wizard and dialogs read
	 * its id and title.
	 */
	private DeliveryPackage principalPackage;
	private IAdminDashboard dashboard;
	private TransComposite messageComposite;
	private TransComposite tableComposite;
	/**
	 * Exactly one of emptyComposite, messageComposite and tableComposite is on top at a time,
	 * chosen by refreshTopControl.
	 */
	private StackLayout stackLayout;
	private TransLabel secondaryMessageLabel;
	private NewSecondaryAction newSecondaryAction;
	private TransComposite emptyComposite;
	/**
	 * Starts false, so before any principal is selected the empty table is shown whenever active
	 * principals exist. changeSecondaryPackages then sets it to true unless the selected principal
	 * has at least one secondary.
	 */
	private boolean showMessage;
	/**
	 * Supplied by the owner and registered on the creation context next to this section, so both
	 * sections hear about a package made by the wizard.
	 */
	private SoftwarePackContext.IDeliveryPackageCreationCallback principalCreationCallback;

	public SecondaryDeliveryPackagesSection(ITransBrandingProvider branding, IAdminDashboard dashboard, 
			SoftwarePackContext.IDeliveryPackageCreationCallback principalCreationCallback) {
		this.dashboard = dashboard;
		this.branding = branding;		
		this.principalCreationCallback = principalCreationCallback;		
		// Registration happens at construction, before createControls runs, so the inbound and
		// outgoing handlers are tied to this instance for as long as those services hold it.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
	}
	
	/**
	 * Protected factory, so a subclass can supply a different visualization; createControls calls
	 * it once to build packagesViewer.
	 */
	protected TraditionalTransTableVisualization<DeliveryPackage, ?> createPackagesVisualization() {
		return new SecondaryPackagesVisualization();
	}


	/**
	 * Maps each DeliveryPackage row to per-column text and icons and supplies the ordering, column
	 * widths and row height. Most values come from the package's PackageDetailsDecorator.
	 */
	public class SecondaryPackagesVisualization extends
			TraditionalTransTableVisualization<DeliveryPackage, SecondaryPackageDetailsColumn> {

		public SecondaryPackagesVisualization() {
			super("packagelist", dashboard.getBranding(),
					SecondaryPackageDetailsColumn.class);
		}

		/**
		 * Only NAME and STATE carry icons; BASEDON and USAGE fall through to null. A deleted
		 * package shows the fixed deleted image instead of the decorator's state image.
		 */
		protected Image getImage(DeliveryPackage element,
				SecondaryPackageDetailsColumn column) {
			if (column == SecondaryPackageDetailsColumn.NAME) {
				return element.getDecorator(PackageDetailsDecorator.class,
						element).getPackageImage(ImageSize.SIZE_24x24);
			}
			if (column == SecondaryPackageDetailsColumn.STATE) {
				if (element.isDeleted()) {
					return dashboard.getImages().get(
							TeamDelegationKeys.DELEGATION_PACKAGE_DELETED_IMAGE);
				} else {
					return element.getDecorator(
							PackageDetailsDecorator.class, element)
							.getStateImage(dashboard, ImageSize.SIZE_24x24);
				}
			}
			return null;
		}

		/**
		 * The USAGE column's text is computed here rather than by the decorator, because it
		 * combines version history with global metrics.
		 */
		protected String getText(DeliveryPackage element,
				SecondaryPackageDetailsColumn column) {
			switch (column) {
			case NAME:
				return element.getDecorator(PackageDetailsDecorator.class,
						element).getName();
			case BASEDON:
				return element.getDecorator(PackageDetailsDecorator.class,
						element).getBasedOn();
			case STATE:
				if (element.isDeleted()) {
					// Deleted rows can appear at all because the secondaries are fetched with
					// ACTIVE_OR_DELETE_PENDING_COMMIT, so they stay listed until the deletion is
					// committed.
					return "Deleted, pending commit";
				}
				return element.getDecorator(PackageDetailsDecorator.class,
						element).getStateText();
			case USAGE:
				return calculateUsage(element);
			default:
				return "";
			}
		}

		/**
		 * Checks are made in order. No history, no latest commit, or a latest commit at version
		 * "0.0.0" gives "Not yet live". With no metrics entity the result is "Never used". A USAGE
		 * count of 0 or a missing USAGE value falls back to INSTALL_ALLTIME: a count of 5 there
		 * gives "None recently", otherwise "Never used". A USAGE count of 1 gives "1 system" and 3
		 * gives "3 systems".
		 */
		private String calculateUsage(DeliveryPackage element) {
			History history = DeliveryDataService.getInstance().getVersionHistoryFor(element);
			if (history == null || history.getLatestCommit() == null || history.getLatestCommit().getVersion().equals("0.0.0")) {
				return "Not yet live";
			}
			GlobalMetricsEntity entity = AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.PACKAGE, element.getId());
			if (entity == null) return "Never used";
			GlobalMetricsEntityValue value = entity.getValue(GlobalMetricsEntityValueType.USAGE);
			if (value == null || value.getCount() == 0) {
				GlobalMetricsEntityValue value2 = entity.getValue(GlobalMetricsEntityValueType.INSTALL_ALLTIME);
				if (value2 != null && value2.getCount() != 0) return "None recently";
				return "Never used";
			}
			int count = value.getCount();
			if (count == 1) return count + " system";
			return count + " systems";
		}

		/**
		 * Titles are compared case-insensitively, with the id as tie-breaker. "Core" and "core"
		 * therefore sort by id, and two rows count as equal only when their ids match as well.
		 */
		protected int compare(DeliveryPackage p1, DeliveryPackage p2) {
			int i = p1.getBranding().getTitle().compareToIgnoreCase(p2.getBranding().getTitle());
			if (i != 0) {
				return i;
			}
			return p1.getId().compareTo(p2.getId());
		}

		/**
		 * Weights are relative. NAME 70, BASEDON 60, STATE 70 and USAGE 30 total 230, so NAME and
		 * STATE each get about 30% of the width and USAGE about 13%.
		 */
		protected ColumnLayoutData getColumnLayoutData(
				SecondaryPackageDetailsColumn column, TransTableViewer viewer) {
			return new ColumnWeightData(column.getWeight());
		}

		protected String getColumnHeader(SecondaryPackageDetailsColumn column) {
			return column.getName();
		}

		/**
		 * The same value is handed to PackagesTableRenderer in getRenderer, keeping drawing and
		 * row height in step. It leaves room for the 24x24 icons used by getImage.
		 */
		protected int getRowHeight() {
			return 26;
		}

		protected ITransTableRenderer getRenderer() {
			return new PackagesTableRenderer(getRowHeight());
		}

	}

	/**
	 * Any decorator change triggers a coalesced refresh, whether or not the changed package is one
	 * of the rows shown.
	 */
	public void packageChanged(PackageDetailsDecorator decorator) {
		scheduleRefresh();
	}

	/**
	 * Builds the group with its stack of three composites, the toolbar actions and the secondaries
	 * table, then returns the group. It must run before the selection and model callbacks touch
	 * the widgets.
	 */
	protected Control createControls(Composite parent) {
		liveImage = dashboard.getImages().get(DashboardKeys.LIVE_IMAGE_22);
		promotableImage = dashboard.getImages().get(DashboardKeys.TODO_OUTGOING_PROMOTABLE_IMAGE_22);
		committableImage = dashboard.getImages().get(DashboardKeys.TODO_OUTGOING_COMMITABLE_IMAGE_22);
		buildableImage = dashboard.getImages().get(DashboardKeys.TODO_OUTGOING_BUILDABLE_IMAGE_22);
		
		stackLayout = new StackLayout();
		group = new TransGroup("secondaryPackagesgroup", branding, parent); //$NON-NLS-1$
		group.setLayout(stackLayout);
		// The group spans two columns of the parent grid, does not grab extra space and asks for a
		// height of 260, which tableComposite repeats below.
		GridData gd = GridLayoutUtil.toGroupData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1));
		gd.heightHint = 260;
		group.setLayoutData(gd);
		group.setText(dashboard.getConfiguration().get(TeamDelegationKeys.PACKAGE_DELEGATION_SECONDARY_DETAILS));
		
		messageComposite = new TransComposite("tableofsecondary", branding, group, SWT.NONE); //$NON-NLS-1$
		tableComposite = new TransComposite("emptysecondarymessage", branding, group, SWT.NONE); //$NON-NLS-1$
		emptyComposite = new TransComposite("emptysecondary",branding, group, SWT.NONE); //$NON-NLS-1$
		
		/*
		 * Create actions
		 */
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		// Only the create action is conditional: system admins always get it, and others get it
		// when the system-wide settings allow it. The remaining actions are added for every user.
		if (root.isSystemAdmin() || canCreateSecondaryPacks(root.getSystemWideSettings())) {
			newSecondaryAction = new NewSecondaryAction();
			group.addAction(newSecondaryAction);
		}
		// Actions are added in toolbar order: migrate, a separator, make standalone, duplicate,
		// change principal, another separator, then help.
		migrateToSecondaryAction = new MigrateToSecondaryAction();
		group.addAction(migrateToSecondaryAction);
		group.addAction(new TransSeparator());
		makeStandaloneAction = new MakeStandaloneAction();
		group.addAction(makeStandaloneAction);
		duplicateAction = new DuplicateAction();
		group.addAction(duplicateAction);
		changePrincipalAction = new ChangePrincipalAction();
		group.addAction(changePrincipalAction);
		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(dashboard, AdminHelpLink.creating_secondary));
		// The background contributor is set on each child so that all of them paint with the
		// group's background.
		emptyComposite.setBackgroundContributor(group);

		GridLayout gl = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		messageComposite.setLayout(gl);
		gd = GridLayoutUtil.toGroupData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		messageComposite.setLayoutData(gd);
		messageComposite.setBackgroundContributor(group);
		secondaryMessageLabel = new TransLabel(branding, messageComposite);
		secondaryMessageLabel.setBackgroundContributor(group);
		// Placeholder text; changeSecondaryPackages replaces it with the principal's title once a
		// principal is selected.
		secondaryMessageLabel.setText("No secondary packages for selected principal package");
		secondaryMessageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		secondaryMessageLabel.setBackgroundContributor(group);
		dashboard.getToolkit().makeBold(secondaryMessageLabel);
		
		gl = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		gl.verticalSpacing = 2;
		gd = GridLayoutUtil.toGroupData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1));
		gd.heightHint = 260;
		tableComposite.setLayout(gl);
		tableComposite.setLayoutData(gd);

		// create the secondary packages table
		packagesViewer = createPackagesVisualization()
				.createViewer(tableComposite);
		packagesViewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		packagesViewer.getTable().setBackgroundContributor(group);

		// The content provider is given the SortedSet that changeSecondaryPackages and
		// setInputAndRefresh pass to setInput.
		packagesViewer
				.setContentProvider(new DelegatedPackagesContentProvider());
		// Only the three actions whose enablement depends on the table selection listen here. The
		// new and migrate actions depend only on principalPackage, so they are not registered.
		packagesViewer.addSelectionChangedListener(duplicateAction);
		packagesViewer.addSelectionChangedListener(makeStandaloneAction);
		packagesViewer.addSelectionChangedListener(changePrincipalAction);
		packagesViewer.addOpenListener(new SecondaryPackageOpenListener());
		
		// Registered through a static method, so changes to any package's decorator reach this
		// section.
		PackageDetailsDecorator.addPackageChangedListener(this);				

		// Sets the first visible composite. With showMessage still false, this shows the empty
		// table whenever an active principal exists, or emptyComposite otherwise.
		refreshTopControl();
		
		return group;
	}
	
	/**
	 * Missing settings or missing permissions count as allowed; only an explicit
	 * GroupAdminPermissions object can deny the create action.
	 */
	private boolean canCreateSecondaryPacks(SystemWideSettings settings) {
		if (settings == null) return true;
		GroupAdminPermissions perms = settings.getGroupAdminPermisssions();
		if (perms == null) return true;
		return perms.hasCreateSecondaryPackage();		
	}

	/**
	 * When no active principal exists at all, emptyComposite wins regardless of the selection.
	 * Otherwise showMessage chooses between the message and the table. The layout call is needed
	 * because a StackLayout shows a new topControl only after the parent is laid out again.
	 */
	private void refreshTopControl() {
		SortedSet<DeliveryPackage> principals = AdminConsoleRoot.getRoot().getPackagesMarkedAsPrincipal(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		stackLayout.topControl =  principals.isEmpty() ? emptyComposite :
			(showMessage ? messageComposite : tableComposite);
		group.layout(true, true);
	}
	
	/**
	 * Only the first selected element is used. Anything other than a DeliveryPackage clears the
	 * principal and restores the plain group title before the table is rebuilt.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		Object obj = ((IStructuredSelection)event.getSelection()).getFirstElement();
		if (obj instanceof DeliveryPackage) {
			principalPackage = (DeliveryPackage) obj;
			group.setText(MessageFormat.format(dashboard.getConfiguration().get(TeamDelegationKeys.PACKAGE_DELEGATION_SECONDARY_DETAILS_WITH_PRINCIPAL), 
					principalPackage.getBranding().getTitle()));
		}
		else {
			principalPackage = null;
			group.setText(dashboard.getConfiguration().get(TeamDelegationKeys.PACKAGE_DELEGATION_SECONDARY_DETAILS));
		}
		changeSecondaryPackages();
	}

	/**
	 * Callers on any thread can request a refresh, since the widget work runs later through
	 * asyncExec on the display thread. For example, three packageChanged calls before the display
	 * thread gets to the queue produce one RefreshViewerRunnable.
	 */
	public void scheduleRefresh() {
		if (refreshing)
			return;
		refreshing = true;
		Display.getDefault().asyncExec(new RefreshViewerRunnable());
	}

	/**
	 * The flag is cleared only after changeSecondaryPackages returns, so requests arriving while
	 * the rebuild runs are covered by that rebuild rather than queued again.
	 */
	private final class RefreshViewerRunnable implements Runnable {
		public void run() {
			changeSecondaryPackages();
			refreshing = false;
		}
	}

	public TransTableViewer getPackagesViewer() {
		return packagesViewer;
	}

	/**
	 * showMessage starts true, so with no principal the message composite is chosen, keeping the
	 * previous label text and table input. With a principal, a null or empty set of secondaries
	 * also selects the message. refresh(true) updates the labels of existing rows as well.
	 */
	private void changeSecondaryPackages() {
		showMessage = true;
		if (principalPackage != null) {
			secondaryMessageLabel.setText(MessageFormat.format("No secondary packages for {0}", principalPackage.getBranding().getTitle()));
			SortedSet<DeliveryPackage> secondaries = AdminConsoleRoot.getRoot().getSecondaryPackagesFor(principalPackage.getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
			showMessage = secondaries == null || secondaries.isEmpty();
			packagesViewer.setInput(secondaries);
			packagesViewer.refresh(true);
		}
		refreshTopControl();
	}
	
	/**
	 * Reached from NewSecondaryAction, which is enabled only while principalPackage is set. It
	 * checks a required secondary pack, requires a create-sequence, builds an isolated child
	 * sequence machine and its contexts, merges the pack's installer definition into the instance,
	 * seeds the pack context and runs the machine.
	 */
	protected void showNewPackageWizard() {
		SoftwarePack pack = principalPackage.getPrimaryPackReference();
		// The pack's versions form a sorted set, and last() takes the highest-ordered version,
		// whose parameters, bindings and content path drive the rest of the method.
		SoftwarePackVersion latestVersion = pack.getVersions().last();
		String requiredSecondaryId = latestVersion.getParameter("required.secondary.pack.id");
		// The value is trimmed before the check, so a value of only spaces becomes length 0 and
		// counts as no requirement.
		if (requiredSecondaryId != null && (requiredSecondaryId = requiredSecondaryId.trim()).length() > 0) {
			if (AdminConsoleRoot.getRoot().getPackByID(requiredSecondaryId) == null) {
				// When the required pack is not installed, the get-packs wizard opens and creation
				// stops; the user has to start the action again afterwards.
				GetPacksService.getInstance().showGetPacksWizard(group.getShell(), dashboard);
				return;
			}				
		}
		IScopedContextProvider parentScopedContext = dashboard.getContextProvider();
		IDValue createSequence = latestVersion.getBindings().getCreateSequence();
		// A null binding, a null id or an empty id each report an error and stop before any
		// machine or context is created.
		if (createSequence == null || createSequence.getId() == null || createSequence.getId().length() == 0) {			
			DeliveryErrorService
					.getDefault()
					.handle(
							IStatus.ERROR,
							0,
							new StringBuilder("Latest version of pack [").append(pack.getId()).append(
									"] does not have a create-sequence defined").toString(), null);			
			return;
		}		
		ISequenceMachine createMachine = parentScopedContext.getSequenceMachine()
				.newIsolatedChildMachine(createSequence.getId());
		IBaseContextProvider rootContext = InstallerContextProvider
				.createContext(createMachine);
		SoftwarePackActionContainer actionContainer = new SoftwarePackActionContainer(
				group.getShell());
		// The container must be set on the root context before scopedContext is derived from it
		// with the same container.
		rootContext.setContainer(actionContainer);
		IScopedContextProvider scopedContext = rootContext.scopedContext(
				actionContainer, new String[0]);
		IInstallerInstanceContext installerInstanceContext = scopedContext
				.getContext(IInstallerInstanceContext.class);
		MInstallerInstance installerInstance = installerInstanceContext.getInstallerInstance();
		// The installer definition is read from the fixed relative path
		// extensions/admin-console/installer.xml under the version's non-versioned content path.
		IContent packContent = DataService.getInstance().getNonVCContentFromLocalSystem(latestVersion.getNonVCPath().append("extensions/admin-console/installer.xml"));
		ValidatedModelMarshaller marshaller = ValidatedModelMarshaller.getInstance();
		MInstallerDefinition installer = null;
		// Any exception while reading or validating the definition is reported together with its
		// cause, and the wizard does not start.
		try {
			installer = marshaller.unmarshalDefinition(packContent.getPathOnLocalSystem());
		} catch (Exception e) {
			DeliveryErrorService
					.getDefault()
					.handle(
							IStatus.ERROR,
							0,
							new StringBuilder("No valid installer definition found for latest version of pack [").append(pack.getId()).append(
									"]").toString(), e);
			return;
		}
		// The merge has to come first, because the optional-software lookup on the next lines
		// searches the same definition.
		installerInstance.mergeWith(installer);
		IDValue optSoftwareRef = latestVersion.getBindings().getOptionalSoftware();
		if (optSoftwareRef != null)
			installerInstance.setOptionalSoftware(installer.getOptionalSoftwareByID(optSoftwareRef.getId()));
		IAccessControlContext accessControl = scopedContext
		.getContext(IAccessControlContext.class);	
		// Dialogs raised through access control are parented to this section's group.
		accessControl.setParentControl(group);
		updateStartingContext(pack, latestVersion, scopedContext);
		// The machine runs only after the contexts are fully populated, since it starts from the
		// root context prepared above.
		createMachine.run(rootContext, actionContainer);		
	}	
	
	/**
	 * Puts the pack context into explicit, create-secondary mode linked to the current principal.
	 * It registers two callbacks: this section's packageCreated, which refreshes and reveals the
	 * new package, and the principal section's callback.
	 */
	protected void updateStartingContext(SoftwarePack pack,
			SoftwarePackVersion latestVersion,
			IScopedContextProvider scopedContext) {
		SoftwarePackContext packContext = scopedContext
				.getContext(SoftwarePackContext.class);
		packContext.setSoftwarePack(pack);
		packContext.setSoftwarePackVersion(latestVersion);
		packContext.setExplicitSoftwarePack(true);	
		packContext.setCreateSecondary(true);
		packContext.setPrincipalPackage(principalPackage);
		packContext.addPackageCreationCallback(this);
		packContext.addPackageCreationCallback(principalCreationCallback);
	}
	
	/**
	 * Enabled exactly when a principal is selected; running it opens the create-sequence wizard.
	 */
	private class NewSecondaryAction implements ITransAction {
		public Image getImage() {
			return dashboard.getImages().get(
					AdminConsoleKeys.COMMON_ADD_16);
		}

		public String getText() {
			return "Create a new Secondary Package";
		}

		public boolean isEnabled() {
			if (principalPackage != null) {
				return true;
			}
			return false;
		}

		public void run(int x, int y) {
			showNewPackageWizard();
		}		
	}
	
	/**
	 * Converts compatible standalone packages into secondaries of the selected principal, chosen
	 * by the user in NewSecondaryDialog.
	 */
	private class MigrateToSecondaryAction implements ITransAction {

		public Image getImage() {
			return dashboard.getImages().get(
					TeamDelegationKeys.MIGRATE_TO_SECONDARY_ACTION_ICON);
		}

		public String getText() {
			return dashboard.getConfiguration().get(
					TeamDelegationKeys.MIGRATE_TO_SECONDARY_ACTION_TOOLTIP);
		}

		public boolean isEnabled() {
			if (principalPackage != null) {
				return true;
			}
			return false;
		}

		public void run(int x, int y) {						
			if (principalPackage == null) {
				return;
			}
			// Clearing the table selection first fires the viewer's selection listeners, so the
			// selection-aware actions update while the dialog is open.
			packagesViewer.setSelection(StructuredSelection.EMPTY);
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					dashboard.getBranding(), dashboard);
			// A null or empty candidate set shows a warning and stops before any dialog opens.
			SortedSet<DeliveryPackage> standaloneCandidates = getStandaloneCandidatePackages();
			if (standaloneCandidates == null || standaloneCandidates.isEmpty()) {
				TransMessageDialog.openWarning(brandingProvider, group.getShell(), "No Compatible Standalone Packages", 
						"There are no compatible standalone packages available to migrate to secondary packages at this time.  "
						+ "You can create a secondary package directly from your principal package, or create a standalone package and then run "
						+ "this migration tool again.");
				return;
			}
			NewSecondaryDialog dlg = new NewSecondaryDialog(dashboard,
					brandingProvider, group.getParent()
							.getShell(), standaloneCandidates, 
							principalPackage.getBranding().getTitle());
			if (dlg.open() == Window.OK) {
				Object[] selection = dlg
						.getSelectedPackages();
				Display display = group.getDisplay();
				for (Object element : selection) {
					if (element instanceof DeliveryPackage) {
						DeliveryPackage dp = (DeliveryPackage) element;
						// Each package is locked while its principal link and authentication level
						// change and it is persisted; the finally block unlocks it even when
						// persist throws.
						dp.lock();
						try {
							dp.setPrincipalPackageId(new IDValue(principalPackage.getId()));
							// Migrated secondaries take INHERITED authentication, unlike a relink
							// in ChangePrincipalAction, which keeps the level.
							dp.setAuthenticationLevel(DeliveryAuthenticationLevel.INHERITED);
							PackageDetailsDecorator decorator = dp.getDecorator(PackageDetailsDecorator.class,
									null);
							// The decorator values are refreshed before persisting, so displayed
							// values such as the base package reflect the new link.
							decorator.refreshValues();							
							dp.persist(dp);
						} finally {
							dp.unlock();
						}
						// Each migrated package queues its own SelectSecondary, so when several
						// are migrated the last one queued ends up selected.
						if (display != null && !display.isDisposed()) {
							display.asyncExec(new SelectSecondary(dp));
						}
					}
				}
				scheduleRefresh();
			}
		}

		/**
		 * Candidates are removed when a non-admin cannot access them or when they have no primary
		 * pack. If the principal has a primary pack, candidates are also removed when their
		 * primary pack id differs, or when both packs are unified and both licenses are set but
		 * unequal. For example, with principal pack A licensed L1, a unified candidate on A
		 * licensed L2 is removed, as is any candidate on pack B.
		 */
		private SortedSet<DeliveryPackage> getStandaloneCandidatePackages() {
			SortedSet<DeliveryPackage> packages = AdminConsoleRoot
					.getRoot()
					.getStandalonePackages(
							AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
			// Entries are removed through the iterator, which avoids a
			// ConcurrentModificationException while walking the set.
			for (Iterator<DeliveryPackage> iter = packages.iterator(); iter
					.hasNext();) {
				DeliveryPackage next = iter.next();
				if (!isSystemAdmin()
						&& !DeliveryPackageAccessControlUtil
								.canAccessDeliveryPackage(next)) {
					iter.remove();
					continue;
				}
				if (next.getPrimaryPack() == null) {
					iter.remove();
					continue;
				}
				if (principalPackage.getPrimaryPack() != null) {
					if (!principalPackage.getPrimaryPack().getId().equals(
							next.getPrimaryPack().getId())) {
						iter.remove();
						continue;
					}
					if (MyEclipsePackVersionUtil.isUnified(principalPackage.getPrimaryPackReference())
							&& MyEclipsePackVersionUtil.isUnified(next.getPrimaryPackReference())
							&& principalPackage.getLicense() != null
							&& next.getLicense() != null
							&& !principalPackage.getLicense().equals(next.getLicense())) {
						iter.remove();
						continue;
					}
				}
			}
			return packages;
		}

		/**
		 * A missing console root is treated as admin, which skips the access filter.
		 */
		protected boolean isSystemAdmin() {
			AdminConsoleRoot root = AdminConsoleRoot.getRoot();
			if (root == null) return true;
			return root.isSystemAdmin();
		}

	}

	/**
	 * Copies the selected secondary under a newly generated id, with the title and short-title
	 * choices entered in DuplicatePackageDialog.
	 */
	private class DuplicateAction implements ITransSelectionAwareAction {
		
		private boolean enabled = false;

		public Image getImage() {
			return dashboard.getImages().get(
					AdminConsoleKeys.COMMON_DUPLICATE_MODEL);
		}

		public String getText() {
			return dashboard
					.getConfiguration()
					.get(
							SoftwarePackDetailsKeys.SOFTWARE_PACK_DUPLICATE_ACTION_MESSAGE);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void run(int x, int y) {
			IStructuredSelection selection = (IStructuredSelection) packagesViewer
			.getSelection();	
			// Run only proceeds with a non-empty selection whose first element is a
			// DeliveryPackage; anything else returns silently.
			if (selection.isEmpty()) {
				return;
			}
			if (!(selection.getFirstElement() instanceof DeliveryPackage)) {
				return;
			}
			DeliveryPackage packageToDuplicate = (DeliveryPackage) selection
					.getFirstElement();
			DuplicatePackageDialog dlg = new DuplicatePackageDialog(
					new TransDialogBrandingProvider(dashboard), group
							.getShell(), dashboard, packageToDuplicate);
			if (dlg.open() == Window.OK) {
				String title = dlg.getTitle();
				String shortTitle = dlg.getShortTitle();
				boolean calculateShorTitle = dlg.isCalculateShortTitle();
				// A new delivery-package id is generated on each confirmed dialog, so repeated
				// duplicates never share an id.
				String id = GenerateID.generateDeliveryPackageID();
				String error = AdminConsoleRoot.getRoot().duplicatePackage(
						packageToDuplicate, title, shortTitle,
						calculateShorTitle, id);
				// A non-null string from duplicatePackage is the failure reason. It is formatted
				// into the error message with the source title. The refresh below runs either way.
				if (error != null) {
					String errorTitle = dashboard.getConfiguration().get(
							AdminConsoleKeys.COMMON_DUPLICATE_ERROR_TITLE);
					String errorMsg = MessageFormat.format(dashboard
							.getConfiguration().get(
									AdminConsoleKeys.COMMON_DUPLICATE_ERROR_MESSAGE),
							packageToDuplicate.getBranding().getTitle(), error);
					TransMessageDialog.openError(
							new TransDialogBrandingProvider(dashboard), group
									.getShell(), errorTitle, errorMsg);
				}
				scheduleRefresh();
			}
		}

		/**
		 * The state is read from the viewer's current selection rather than from the event. The
		 * action is enabled only for a non-deleted selected package. A redraw happens only when
		 * the state flips, so the toolbar repaints once per change.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			boolean wasEnabled = enabled;
			IStructuredSelection selection = (IStructuredSelection) packagesViewer.getSelection();
			boolean nowEnabled = true;
			if (selection.isEmpty()) {
				nowEnabled = false;
			}
			else {
				DeliveryPackage selectedPackage = (DeliveryPackage) selection.getFirstElement();
				if (selectedPackage.isDeleted()) {
					nowEnabled = false;
				}
			}
			if (wasEnabled != nowEnabled) {
				enabled = nowEnabled;
				group.redraw();
			}			
		}

	}
	
	/**
	 * Detaches the selected secondary by merging it with the current principal into a standalone
	 * package, after the user confirms.
	 */
	public class MakeStandaloneAction implements ITransSelectionAwareAction {
		
		private boolean enabled = false;

		public Image getImage() {
			return dashboard.getImages().get(
					TeamDelegationKeys.MAKE_SECONDARY_PACKAGE_STANDALONE_ICON);
		}

		public String getText() {
			return dashboard.getConfiguration().get(
					TeamDelegationKeys.MAKE_SECONDARY_PACKAGE_STANDALONE_TOOLTIP);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void run(int x, int y) {	
			IStructuredSelection selection = (IStructuredSelection) packagesViewer
			.getSelection();	
			if (selection.isEmpty()) {
				return;
			}
			if (!(selection.getFirstElement() instanceof DeliveryPackage)) {
				return;
			}
			DeliveryPackage pack = (DeliveryPackage) selection.getFirstElement();			
			if (pack == null) {
				return;
			}
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					dashboard.getBranding(), dashboard);
		    String dialogTitle = dashboard.getConfiguration().get(
					TeamDelegationKeys.MAKE_PACKAGE_STANDALONE_DIALOG_TITLE);
		    String dialogMsg = MessageFormat.format(dashboard.getConfiguration().get(
		    		TeamDelegationKeys.MAKE_SECONDARY_PACKAGE_STANDALONE_DIALOG_MESSAGE), 
					pack.getBranding().getTitle(), 
					principalPackage.getBranding().getTitle());
			boolean isOk = TransMessageDialog.openConfirm(brandingProvider, group.getShell(), 
					dialogTitle, 
					dialogMsg);			
			if (isOk) {	
				pack.lock();
				try {
					AdminConsoleRoot root = AdminConsoleRoot.getRoot();
					// The merge uses the active delivery groups. The merged result is persisted
					// and then reloaded into the selected instance, so the object shown in the
					// table and passed to navigation carries the merged state.
					DeliveryPackage merged = DelegatedPackagesMergeTool.mergePackages(pack, principalPackage, 
						    root.getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), root, true);
					merged.persist(merged);
					pack.reload(merged);
					PackageDetailsDecorator decorator = pack.getDecorator(PackageDetailsDecorator.class,
							null);
					decorator.refreshValues();
					// Navigates to the now-standalone package while it is still locked; the lock
					// is released in the finally block.
					dashboard.getNavigationManager().selectAndReveal(SoftwarePackNode.class, pack);
				} finally {
					pack.unlock();
				}
				scheduleRefresh();
			}
		}

		public void selectionChanged(SelectionChangedEvent event) {
			boolean wasEnabled = enabled;
			IStructuredSelection selection = (IStructuredSelection) packagesViewer.getSelection();
			boolean nowEnabled = true;
			if (selection.isEmpty()) {
				nowEnabled = false;
			}
			else {
				DeliveryPackage selectedPackage = (DeliveryPackage) selection.getFirstElement();
				if (selectedPackage.isDeleted()) {
					nowEnabled = false;
				}
			}
			if (wasEnabled != nowEnabled) {
				enabled = nowEnabled;
				group.redraw();
			}			
		}

	}

	/**
	 * Relinks the selected secondary to another principal, chosen in ChangePrincipalDialog, which
	 * is given the current principal id.
	 */
	public class ChangePrincipalAction implements ITransSelectionAwareAction {
		
		private boolean enabled = false;

		public Image getImage() {
			return dashboard.getImages().get(
					TeamDelegationKeys.CHANGE_PRINCIPAL_PACKAGE_ICON);
		}

		public String getText() {
			return dashboard.getConfiguration().get(
					TeamDelegationKeys.CHANGE_PRINCIPAL_PACKAGE_TOOLTIP);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void run(int x, int y) {	
			IStructuredSelection selection = (IStructuredSelection) packagesViewer
			.getSelection();	
			if (selection.isEmpty()) {
				return;
			}
			Object selected = selection.getFirstElement();
			if (!(selected instanceof DeliveryPackage)) {
				return;
			}
			DeliveryPackage currentSelection = (DeliveryPackage) selected;			
			if (currentSelection == null) {
				return;
			}
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					dashboard.getBranding(), dashboard);
			ChangePrincipalDialog dialog = new ChangePrincipalDialog(
					dashboard, brandingProvider, 
					group.getShell(), 
					currentSelection.getPrincipalPackageId().getId(),
					currentSelection);			
			if (dialog.open() == Window.OK) {
				currentSelection.lock();
				try {
					DeliveryPackage pack = dialog.getSelectedPackage();
					// Only the principal id changes here; the authentication level is left as it
					// was, unlike migration.
					currentSelection.setPrincipalPackageId(new IDValue(pack.getId()));
					PackageDetailsDecorator decorator = currentSelection.getDecorator(PackageDetailsDecorator.class,
							null);
					decorator.refreshValues();
					currentSelection.persist(currentSelection);
				} finally {
					currentSelection.unlock();
				}
				scheduleRefresh();
			}
		}

		/**
		 * Same transition-only enablement as the other selection-aware actions, with an extra
		 * condition: DelegationAccessControlUtil must allow relinking the selected package.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			boolean wasEnabled = enabled;
			IStructuredSelection selection = (IStructuredSelection) packagesViewer.getSelection();
			boolean nowEnabled = true;
			if (selection.isEmpty()) {
				nowEnabled = false;
			}
			else {
				DeliveryPackage selectedPackage = (DeliveryPackage) selection.getFirstElement();
				if (selectedPackage.isDeleted() 
						|| !DelegationAccessControlUtil.isSecondaryRelinkAllowed(selectedPackage)) {
					nowEnabled = false;
				}
			}
			if (wasEnabled != nowEnabled) {
				enabled = nowEnabled;
				group.redraw();
			}			
		}

	}	

	/**
	 * Each column carries its header text and a relative width weight for ColumnWeightData.
	 */
	private enum SecondaryPackageDetailsColumn {

		NAME("Name", 70), BASEDON("Based On", 60), STATE("State", 70), USAGE(
				"Recent Usage",
				30);

		private String name;
		private int weight;

		private SecondaryPackageDetailsColumn(String name, int weight) {
			this.name = name;
			this.weight = weight;
		}

		public String getName() {
			return name;
		}

		public int getWeight() {
			return weight;
		}
	}

	/**
	 * Opening a row navigates to that package's node in the dashboard; rows pending deletion are
	 * not opened.
	 */
	private final class SecondaryPackageOpenListener implements
			IOpenListener {
		public void open(OpenEvent event) {
			IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();
			DeliveryPackage selectedPackage = (DeliveryPackage) selection.getFirstElement();	
			if (!selectedPackage.isDeleted()) {
				dashboard.getNavigationManager().selectAndReveal(
						SoftwarePackNode.class, selectedPackage);
			}			
		}
	}
	
	/**
	 * Queued on the display thread by the migrate action to select a migrated package in the
	 * table.
	 */
	private final class SelectSecondary implements Runnable {
		
		private DeliveryPackage secondary;
		
		public SelectSecondary(DeliveryPackage secondary) {
			this.secondary = secondary;
		}

		public void run() {			
			packagesViewer.setSelection(new StructuredSelection(secondary));
		}
		
	}

	/**
	 * Called through the creation callback registered in updateStartingContext; it queues a table
	 * refresh and then reveals the new package in navigation.
	 */
	public void packageCreated(DeliveryPackage pack) {
		scheduleRefresh();		
		dashboard.getNavigationManager().selectAndReveal(SoftwarePackNode.class, pack);
	}

	/**
	 * Only the updated set is inspected, and added objects are ignored. The first PackagePromotion
	 * found triggers one refresh, and the loop then stops.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> modelAdded, Set<ModelObject> modelUpdated) {
		if (modelUpdated != null && !modelUpdated.isEmpty()) {
			for (ModelObject m: modelUpdated) {
				if (m instanceof PackagePromotion) {				
					setInputAndRefresh();
					break;
				}
			}
		}		
	}
	
	/**
	 * Does nothing when no principal is selected. Otherwise it sets a fresh input immediately on
	 * the display thread and then schedules the coalesced rebuild, which fetches the secondaries
	 * again and updates the message and stack.
	 */
	private void setInputAndRefresh() {
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				if (principalPackage != null) {
					SortedSet<DeliveryPackage> secondaries = AdminConsoleRoot.getRoot().getSecondaryPackagesFor(principalPackage.getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);				
					packagesViewer.setInput(secondaries);
					scheduleRefresh();
				}				
			}
		});
	}

	/**
	 * Promotable-list changes do not affect this table, so nothing is done.
	 */
	public void promotableObjectsListChanged(
			Set<VersionedModelObject> promotable) {
		
	}

	/**
	 * The outgoing set is not filtered by principal, so a secondary of any principal triggers the
	 * refresh; one match is enough, and the loop stops there.
	 */
	public void outgoingObjectsListChanged(Set<VersionedModelObject> outgoing) {
		for (VersionedModelObject obj : outgoing) {
			if (obj instanceof DeliveryPackage) {
				if (((DeliveryPackage) obj).isSecondaryPackage()) {
					setInputAndRefresh();
					break;
				}
			}
		}
	}

	/**
	 * Repeated updates of a single outgoing object are ignored here.
	 */
	public void outgoingObjectUpdatedAgain(VersionedModelObject outgoing) {
		
	}

}

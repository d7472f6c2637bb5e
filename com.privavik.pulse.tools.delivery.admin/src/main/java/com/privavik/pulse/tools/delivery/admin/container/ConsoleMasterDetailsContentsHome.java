/*
 * Builds the admin console's main screen: a vertical sash with the navigation table above a
 * notifications group on the left, and a stack-layout details area on the right. Selecting a
 * navigation node goes through showNode, which asks the node to create its page, caches it in
 * pagesByNode and may put an introduction page in front of it. When the console authenticates, the
 * class creates its to-do helpers, applies server runtime system properties, compares the stored
 * client version in configuration preferences and registers model and bundle listeners. Model
 * changes, bundle stop/start events and alert selections are passed to the UI thread through
 * Display asyncExec or syncExec, and there they either refresh the tree or dispose and rebuild
 * cached pages.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.IAlertSelectionDelegate;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.client.trans.ui.ITransToDoProvider;
import com.privavik.pulse.client.trans.ui.ModifiedSelectionChangedEvent;
import com.privavik.pulse.client.trans.ui.NavTreeRowRenderer;
import com.privavik.pulse.client.trans.ui.TransAlertData;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransNotificationsTable;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.logging.IDeliveryErrorListener;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeSystemProperty;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.dash.ui.container.IDashContentsHome;
import com.privavik.pulse.installer.dash.ui.container.base.AbstractCompositeContentsHome;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.delegation.SelectedDeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.internal.ConsoleStartupServices;
import com.privavik.pulse.tools.delivery.admin.internal.IConsoleAuthenticationListener;
import com.privavik.pulse.tools.delivery.admin.internal.IContributedBundleListener;
import com.privavik.pulse.tools.delivery.admin.internal.PackPluginContributionsService;
import com.privavik.pulse.tools.delivery.admin.internal.SDCSuccessStartupJob;
import com.privavik.pulse.tools.delivery.admin.internal.UITracker;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.AccessPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.EnvironmentalPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.GroupsNode;
import com.privavik.pulse.tools.delivery.admin.model.MarketplacesNode;
import com.privavik.pulse.tools.delivery.admin.model.OpenPackageDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.PackageCapability;
import com.privavik.pulse.tools.delivery.admin.model.SecurityPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackFamilyNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.model.StandardLibraryNode;
import com.privavik.pulse.tools.delivery.admin.model.SupportNode;
import com.privavik.pulse.tools.delivery.admin.model.SystemNode;
import com.privavik.pulse.tools.delivery.admin.model.UsersNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.INavigationManager;
import com.privavik.pulse.tools.delivery.admin.pages.INodeChangeListener;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPageInfo;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPagesTools;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.MasterIntroductionPage;
import com.privavik.pulse.tools.delivery.admin.pages.support.SupportToDos;
import com.privavik.pulse.tools.delivery.admin.pages.system.ShowCurrentUserTodo;
import com.privavik.pulse2.client.common.PulseBuild;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Master/details home of the Admin Console: the navigation tree and the
 * notifications table on the left, the details page of the selected node on
 * the right.
 */
public class ConsoleMasterDetailsContentsHome extends
		AbstractCompositeContentsHome implements
		IConsoleAuthenticationListener, IAdminDashboard,
		INavigationManager, IDeliveryErrorListener,
		IInboundModelObjectsListener, IVersionedModelObjectListener<VersionedModelObject>,
		IImmutableModelObjectListener<ImmutableModelObject>,
		IContributedBundleListener, IAlertSelectionDelegate {
	/**
	 * Our page toolkit.
	 */
	private PageToolkit toolkit;
	/**
	 * The dash container.
	 */
	private IDashContainer container;
	/**
	 * Contents home map, currently empty for extending.
	 */
	private Map<String, IDashContentsHome> anchorMapping = new HashMap<String, IDashContentsHome>();
	/**
	 * Dash actions ID currently being processed.
	 */
	private String initSequenceID;
	/**
	 * Tree with master nodes in the dashboard.
	 */
	private TransTableViewer masterTree;
	/**
	 * Serves as content, label and enablement provider of the navigation table, and also supplies
	 * the dashboard node, the initial selection and the set of nodes of a given class.
	 */
	private AdminConsoleNavigationProvider navigationProvider;
	/**
	 * The notifications area of the left portion.
	 */
	private TransGroup notificationsGroup;
	/**
	 * The table showing the notifications themselves.
	 */
	private TransNotificationsTable notificationsTable;
	/**
	 * The right pane of the UI
	 */
	private TransComposite detailsArea;
	/**
	 * Only the control set as topControl is visible in the details area; that is the introduction
	 * page or one cached page, and the switch only takes effect after detailsArea.layout is
	 * called.
	 */
	private StackLayout detailsAreaStackLayout;
	/**
	 * Shown in place of a node's page while shouldShowIntroduction holds for that page's
	 * introduction info.
	 */
	private MasterIntroductionPage introductionPage;
	/**
	 * The map of pages for each entry.
	 */
	private Map<AbstractMasterNode, ConsoleDetailsPage> pagesByNode;
	/**
	 * The images context.
	 */
	private final IImagesContext images;
	/**
	 * The configuration context.
	 */
	private final IConfigurationContext configuration;
	/**
	 * Context provider.
	 */
	private final IScopedContextProvider contextProvider;
	/**
	 * Assigned only inside the runnable queued by clientAuthenticated, and used by
	 * selectAndRevealInternal for OutgoingChangesToDos targets.
	 */
	private OutgoingChangesToDos outgoingChanges;
	/**
	 * Stays null unless hasSupportBundleEnabled returned true at authentication;
	 * selectAndRevealInternal uses that null to decide whether support requests are redirected to
	 * SupportNode.
	 */
	private SupportToDos supportTodos;
	/**
	 * A set, so a listener added twice is notified once per page switch made by showDetailsPage.
	 */
	private final Set<INodeChangeListener> nodeListeners = new HashSet<INodeChangeListener>();

	/**
	 * Constructor
	 * 
	 * @param toolkit
	 *            Toolkit
	 * @param contents
	 *            Containing widget
	 */
	public ConsoleMasterDetailsContentsHome(IScopedContextProvider contextProvider, PageToolkit toolkit,
			Composite contents, IDashContainer container) {
		// The home id is "consolehome" and the branding comes from the shell branding context of
		// the same provider that supplies images and configuration below.
		super("consolehome", //$NON-NLS-1$
				contextProvider
						.getContext(IShellBrandingContext.class), contents);
		setAccessControl(new DeliveryGroupBasedAccessControl());
		this.contextProvider = contextProvider;
		images = contextProvider
				.getContext(IImagesContext.class);
		configuration = contextProvider
				.getContext(IConfigurationContext.class);
		this.toolkit = toolkit;
		this.container = container;
		this.pagesByNode = new HashMap<AbstractMasterNode, ConsoleDetailsPage>();
		// Both this object and a SDCSuccessStartupJob are registered, so clientAuthenticated here
		// is one of two reactions to a successful login.
		ConsoleStartupServices.getInstance().addAuthenticationListener(this);
		ConsoleStartupServices.getInstance().addAuthenticationListener(
				new SDCSuccessStartupJob(container, this));
		// dispose removes this error listener and the authentication listener registered above.
		DeliveryErrorService.getDefault().addErrorListener(this);
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		// Must run last, because building the widgets reads images, toolkit and container, which
		// are assigned above.
		createContents();
	}

	/**
	 * Create the main elements of the dashboard.
	 */
	private void createContents() {
		// Two columns: the sash form with navigation and notifications on the left, the page area
		// parent on the right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		// The vertical sash splits the left column between the navigation table and the
		// notifications group.
		SashForm form = new SashForm(this, SWT.VERTICAL);
		form.setLayout(new NavigationLayout());
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		// The left column does not grab horizontal space, so it keeps about 200 pixels while the
		// page area takes the rest of the width.
		data.widthHint = 200;
		form.setLayoutData(data);
		form.setDragDetect(true);
		form.setSashWidth(1);

		NavTreeRowRenderer renderer = new NavTreeRowRenderer(
				images.get(AdminConsoleKeys.NAVIGATION_LOGO));
		masterTree = new TransTableViewer("navigation", //$NON-NLS-1$
				getBranding(), renderer, form);
		// The regular font is read first, makeBold then changes the table font so the bold variant
		// can be read back, and the regular font is restored; the table keeps normal text and only
		// the navigation provider receives the bold font.
		Font font = masterTree.getTable().getFont();
		toolkit.makeBold(masterTree.getControl());
		Font boldFont = masterTree.getTable().getFont();
		masterTree.getTable().setFont(font);
		masterTree.setMultiClickAware(true);
		navigationProvider = new AdminConsoleNavigationProvider(this, boldFont);
		masterTree.setContentProvider(navigationProvider);
		masterTree.setLabelProvider(navigationProvider);
		masterTree.setEnablementProvider(navigationProvider);
		// The listener turns every selection change into a showNode call for the first selected
		// node.
		masterTree
				.addSelectionChangedListener(new MasterTreeSelectionChangedListener());
		// The input is a plain new Object, so the rows cannot depend on any data carried by the
		// input itself.
		masterTree.setInput(new Object());
		// The renderer is told that the dashboard node is a top-level row.
		renderer
				.markAsTopLevelObject(navigationProvider.getDashboardNode());

		this.notificationsGroup = new TransGroup("notificationsgroup", //$NON-NLS-1$
				getBranding(), form);
		this.notificationsGroup.setText("Notifications"); //$NON-NLS-1$
		this.notificationsGroup.setStyle(TransGroup.GroupStyle.RIGHT_BORDER);
		GridLayout leftLayout = new GridLayout(1, true);
		leftLayout.marginHeight = 0;
		leftLayout.marginWidth = 0;
		notificationsGroup.setLayout(leftLayout);
		// SashForm weights must match its number of children, so this runs only after both the
		// table and the notifications group exist; 5 and 2 give the table about 5/7 of the height
		// and the notifications about 2/7.
		form.setWeights(new int[] { 5, 2 });
		Image msg_warningImg = getImages().get(
				AdminConsoleKeys.NOTIFICATION_WARNING_IMAGE);
		Image msg_errorImg = getImages().get(
				AdminConsoleKeys.NOTIFICATION_ERROR_IMAGE);
		Image msg_infoImg = getImages().get(
				AdminConsoleKeys.NOTIFICATION_INFO_IMAGE);
		Image msg_workingImg = getImages().get(
				AdminConsoleKeys.NOTIFICATION_WORKING_IMAGE);
		// Passing this as the last argument makes alertNotificationSelected the handler for clicks
		// on notifications.
		notificationsTable = new TransNotificationsTable("notifications", //$NON-NLS-1$
				getBranding(), this.notificationsGroup, msg_warningImg,
				msg_errorImg, msg_infoImg, msg_workingImg, this);
		notificationsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		notificationsTable.setBackgroundContributor(notificationsGroup);
		// The same table serves as alerts provider, progress provider and, through
		// getToDoProvider, to-do provider.
		container.registerAlertsProvider(notificationsTable);
		container.registerProgressProvider(notificationsTable);
		EventsService.getInstance().addListener(
				new NotificationsEventListener(this, notificationsTable));

		// Wraps the details area with 10-pixel margins and spacing on every side.
		TransComposite pageAreaParent = new TransComposite("detailsparent", //$NON-NLS-1$
				getBranding(), this);
		GridLayout pageAreaParentLayout = new GridLayout(1, true);
		pageAreaParentLayout.marginWidth = 10;
		pageAreaParentLayout.marginHeight = 10;
		pageAreaParentLayout.verticalSpacing = 10;
		pageAreaParent.setLayout(pageAreaParentLayout);
		pageAreaParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		detailsArea = new TransComposite("detailsarea", //$NON-NLS-1$
				getBranding(), pageAreaParent);
		GridData pageAreaLayoutData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		detailsArea.setLayoutData(pageAreaLayoutData);
		detailsAreaStackLayout = new StackLayout();
		detailsArea.setLayout(detailsAreaStackLayout);

		// Created as a child of detailsArea so the stack layout can bring it to the top in place
		// of a page.
		introductionPage = new MasterIntroductionPage("masterIntroductionPage", getBranding(), detailsArea, this, toolkit); //$NON-NLS-1$

		// Selecting the initial node through the viewer lets the selection listener create and
		// show its page, so the details area is not empty at startup.
		Object initialSelection = navigationProvider.getInitialSelection();
		masterTree.setSelection(new StructuredSelection(initialSelection));
		detailsArea.setFocus();
	}

	@Override
	public IDashContentsHome getContentsFor(IPath path) {
		// Only the first path segment is used as the key; a path whose first group has no entry
		// yields null.
		String groupSegment = path.segment(0);
		return anchorMapping.get(groupSegment);
	}

	@Override
	public void setInitSequenceID(String initSequenceID) {
		this.initSequenceID = initSequenceID;
	}

	@Override
	public String getInitSequenceID() {
		return initSequenceID;
	}

	@Override
	protected void layoutControl(Control div, int hspan, int vspan) {
		// Both hints are only 10 pixels, so the control's size comes from the fill and grab flags
		// and the spans rather than from its preferred size.
		GridData divData = new GridData(SWT.FILL, SWT.FILL,
				true, true, hspan, vspan);
		divData.heightHint = 10;
		divData.widthHint = 10;
		div.setLayoutData(divData);
	}

	@Override
	public void initialize(IDashContainer container) {
		// Runs whatever sequence id was last given to setInitSequenceID, which is null if none was
		// set.
		container.runSequenceForHome(this, this.initSequenceID);
	}

	/**
	 * @see com.privavik.pulse.tools.delivery.admin.internal.IConsoleAuthenticationListener#clientAuthenticated()
	 */
	public void clientAuthenticated() {
		// The widget work is queued on the UI thread, so the property, preference and listener
		// steps below run on the calling thread before this runnable runs or while it waits.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				masterTree.refresh(true);
				// These to-do helpers are created for their effect on this dashboard; no reference
				// to them is kept.
				new ShowCurrentUserTodo(ConsoleMasterDetailsContentsHome.this);
				new GetLicenseTodo(ConsoleMasterDetailsContentsHome.this);				
				new ConsoleNotificationsClient(ConsoleMasterDetailsContentsHome.this);
				outgoingChanges = new OutgoingChangesToDos(ConsoleMasterDetailsContentsHome.this);
				// Support to-dos exist only when support is enabled; otherwise supportTodos stays
				// null.
				if (hasSupportBundleEnabled())
					supportTodos = new SupportToDos(ConsoleMasterDetailsContentsHome.this);
				// After the refresh, the initial node is selected again, so its page is shown with
				// the data now available after login.
				Object initialSelection = navigationProvider.getInitialSelection();
				masterTree.setSelection(new StructuredSelection(initialSelection));
				detailsArea.setFocus();
			}
		});

		// apply properties
		ServerRuntime serverRuntime = AdminConsoleRoot.getRoot()
				.getServerRuntime();
		// Any missing level of the runtime, its properties holder or the property list skips the
		// whole loop.
		if (serverRuntime != null
				&& serverRuntime.getServerRuntimeSystemProperties() != null
				&& serverRuntime.getServerRuntimeSystemProperties()
						.getProperties() != null) {
			for (ServerRuntimeSystemProperty property : serverRuntime
					.getServerRuntimeSystemProperties().getProperties()) {
				// System.setProperty throws NullPointerException on a null key or value, so such
				// entries are skipped without being logged.
				if (property.getKey() != null && property.getValue() != null) {
					DeliveryLog
							.io()
							.log(Level.INFO,
									MessageFormat
											.format("Setting system property {0}={1}", property.getKey(), property.getValue())); //$NON-NLS-1$
					System.setProperty(property.getKey(), property.getValue());
					DeliveryLog.io().log(Level.INFO,
							"Successful set of system property"); //$NON-NLS-1$
				}
			}
		}

		// listen for new/updated pages
		PackPluginContributionsService.getInstance()
				.addContributedBundleListener(this);

		// fire off a job to show new and noteworthy info when no version
		// has been recorded yet or the version has increased
		final IEclipsePreferences preferences = ConfigurationScope.INSTANCE
				.getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$
		// A null result means no version has been recorded yet on this machine.
		String lastVerStr = preferences.get(
				"last.authenticated.admin.console.version", null); //$NON-NLS-1$
		try {
			// First authenticated run: the dialog job is scheduled with a 100 ms delay and the
			// current client version is stored and flushed.
			if (lastVerStr == null) {
				new ShowNewAndNoteworthy().schedule(100);
				preferences
						.put("last.authenticated.admin.console.version", PulseBuild.getVersion("com.privavik.pulse.tools.delivery.admin").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				preferences.flush();
			} else {
				// Example: stored "1.2.0" and current "1.3.0" compare greater than zero, so the
				// dialog is scheduled and "1.3.0" is stored; an equal or lower current version
				// does nothing and leaves the stored value unchanged.
				Version lastVer = Version.parseVersion(lastVerStr);
				Version currentVer = Version.parseVersion(PulseBuild
						.getVersion("com.privavik.pulse.tools.delivery.admin").toString()); //$NON-NLS-1$
				if (currentVer.compareTo(lastVer) > 0) {
					new ShowNewAndNoteworthy().schedule(100);
					preferences
							.put("last.authenticated.admin.console.version", currentVer.toString()); //$NON-NLS-1$
					preferences.flush();
				}
			}
		} catch (Exception e) {
			// A malformed stored version from parseVersion, a failing preference flush or any
			// other exception in this block is only logged, and authentication goes on.
			DeliveryLog.io().log(Level.SEVERE,
					"Can no verify last running admin console client version", //$NON-NLS-1$
					e);
		}

		// Model listeners are registered only after authentication; their inbound-change callbacks
		// drive the delegation policy refresh.
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
		AdminConsoleRoot.getRoot().addImmutableModelObjectListener(this);
	}
	
	/**
	 * This method will tell if support has been enabled for you. The main
	 * administrator can set the permission to choose if it is enable or not. If
	 * you are an admin the support permission defaults true.
	 * 
	 * @return whether support is enabled for the current user
	 */
	private boolean hasSupportBundleEnabled()
	{
		// Returns true when there is no root, when the user is a system admin, or when settings or
		// group admin permissions are missing; only a present permissions object can return false.
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		if( root == null )
			return true;
		if (root.isSystemAdmin()) {
			return true;
		}
		if (root.getSystemWideSettings() != null
				&& root.getSystemWideSettings().getGroupAdminPermisssions() != null) {
			return root.getSystemWideSettings().getGroupAdminPermisssions()
					.hasManageUserAssistance();
		}
		return true;
	}

	/**
	 * Returns the branding received by the superclass constructor.
	 */
	public ITransBrandingProvider getBranding() {
		return branding;
	}

	public PageToolkit getToolkit() {
		return toolkit;
	}

	public IConfigurationContext getConfiguration() {
		return configuration;
	}

	public IImagesContext getImages() {
		return images;
	}

	/**
	 * The navigation table is the selection provider; its selections are always master nodes.
	 */
	public ISelectionProvider getSelectionProvider() {
		return masterTree;
	}

	public ITransProgressProvider getProgressProvider() {
		return notificationsTable;
	}

	public INavigationManager getNavigationManager() {
		return this;
	}

	public IScopedContextProvider getContextProvider() {
		return contextProvider;
	}

	/**
	 * For SoftwarePackNode requests, the target is routed to SoftwarePackFamilyNode when the
	 * latest version of the primary pack of the delivery package, the package in an
	 * OpenPackageDetailsTab or the package in a PackageCapability has a family. For example, a
	 * package whose latest pack version has a family ends up revealed under a family node. Both
	 * branches below then reveal in the same way.
	 */
	public void selectAndReveal(Class<? extends AbstractMasterNode> nodeClass,
			Object target) {
		// For a bare DeliveryPackage the primary pack reference comes from
		// AdvancedTeamDelegationHelper; the other target types call getPrimaryPackReference on
		// their package directly.
		if (target instanceof DeliveryPackage
				&& nodeClass == SoftwarePackNode.class
				&& AdvancedTeamDelegationHelper
						.getPrimaryPackReference((DeliveryPackage) target)
						.getLatestVersion().getFamily() != null) {
			nodeClass = SoftwarePackFamilyNode.class;
		}
		if (target instanceof OpenPackageDetailsTab
				&& nodeClass == SoftwarePackNode.class
				&& ((OpenPackageDetailsTab) target).getDeliveryPackage()
						.getPrimaryPackReference().getLatestVersion()
						.getFamily() != null) {
			nodeClass = SoftwarePackFamilyNode.class;
		}

		if (target instanceof PackageCapability) {
			if (nodeClass == SoftwarePackNode.class
					&& ((PackageCapability) target).getDeliveryPackage()
							.getPrimaryPackReference().getLatestVersion()
							.getFamily() != null) {
				nodeClass = SoftwarePackFamilyNode.class;
			}
			selectAndRevealInternal(nodeClass, target);
		} else {
			selectAndRevealInternal(nodeClass, target);
		}

		// This runs after the reveal, whose tree selection change makes the selection listener
		// reset SelectedDeliveryPackage, so the package recorded here is not cleared by that
		// reset.
		if (target instanceof DeliveryPackage) {
			SelectedDeliveryPackage.getInstance().setLastSelected(
					(DeliveryPackage) target);
		}
	}
	
	private void selectAndRevealInternal(Class<? extends AbstractMasterNode> nodeClass, Object target)
	{
		// Outgoing changes are not a tree node class; they are handed straight to the to-do helper
		// created at authentication.
		if( nodeClass.equals(OutgoingChangesToDos.class))
		{
			outgoingChanges.selectAndReveal(target);
			return;
		}
		// Support requests become SupportNode lookups only when support to-dos exist; otherwise
		// the class is looked up unchanged.
		if( nodeClass.equals(SupportToDos.class) && supportTodos != null )
		{
			// if support is enabled then show the node and reveal support
			nodeClass = SupportNode.class;
		}
		// Every node of the class that can reveal the target is selected in turn, so when several
		// match, the last one stays selected. Each page is read from pagesByNode after
		// setSelection, whose listener creates and caches it through showNode.
		Set<AbstractMasterNode> nodes = navigationProvider.getNodes(nodeClass);
		Iterator<AbstractMasterNode> iter = nodes.iterator();
		while (iter.hasNext()) {
			AbstractMasterNode node = iter.next();
			if (node.canReveal(target)) {
				masterTree.setSelection(new StructuredSelection(node));
				ConsoleDetailsPage page = pagesByNode.get(node);
				page.selectAndReveal(target);
			}
		}

	}

	/**
	 * The introduction is shown only for info with an id, when IntroductionPagesTools allows it,
	 * and while the configuration preference named by that id is not true; the preference defaults
	 * to false, so it is shown until the flag is stored.
	 */
	private boolean shouldShowIntroduction(IntroductionPageInfo info) {
		if (info == null || info.getIntroductionId() == null) {
			return false;
		}
		if (!IntroductionPagesTools.canShowIntrodunction()) {
			return false;
		}
		IEclipsePreferences node = ConfigurationScope.INSTANCE
				.getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$
		return !node.getBoolean(info.getIntroductionId(), false);
	}

	public void refreshRoots() {
		// Passing true also updates labels of existing rows, not only their structure.
		masterTree.refresh(true);
	}

	/**
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	public void dispose() {
		// cleanup other listeners
		ConsoleStartupServices.getInstance().removeAuthenticationListener(this);
		DeliveryErrorService.getDefault().removeErrorListener(this);
		// Listeners are removed before the widget tree is disposed.
		super.dispose();
	}

	/**
	 * Only statuses that carry an exception are logged, at WARNING level; all others are ignored
	 * here.
	 */
	public void errorOccurred(IStatus status) {
		if (status.getException() != null) {
			DeliveryLog.admin().log(Level.WARNING, status.getMessage(),
					status.getException());
		}
	}

	public void shutdown() {
		container.shutdown();
	}

	/**
	 * The notification can arrive off the UI thread, so after checking that the tree still exists,
	 * the refresh is queued on its display. Only inserted or updated software packs or pack
	 * versions cause a refresh.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> insertedObjects,
			Set<ModelObject> updatedObjects) {
		// refresh if softwarepacks or softwarepackversions have changed
		if ((hasInterestingObject(insertedObjects)
				|| hasInterestingObject(updatedObjects)) && !masterTree
				.getControl().isDisposed()) {
			masterTree.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					refreshRoots();
				}
			});
		}
	}

	/**
	 * Returns early without a last selected package, or when that package has a delegation policy
	 * whose id differs from the changed one; a package with no policy continues. The UI work then
	 * re-reads the last selected package, because the selection may have changed before the
	 * runnable runs.
	 */
	private void refreshDelegationPolicyChange(final DelegationPolicy policy) {
		final DeliveryPackage lastSelected = SelectedDeliveryPackage.getInstance()
				.getLastSelected();
		if (lastSelected == null) {
			return;
		}
		if( lastSelected != null )
		{
			DelegationPolicy dp = AdminConsoleRoot.getRoot().getDelegationPolicyForPackage(lastSelected);
			if( dp != null )
			{
				if( !dp.getId().equals(policy.getId()))
				{
					return;
				}
			}
		}
		final Display display = masterTree.getControl().getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				public void run() {
					final DeliveryPackage lastSelected = SelectedDeliveryPackage
							.getInstance().getLastSelected();
					// The display is checked again because it can be disposed between queuing and
					// running.
					if (display.isDisposed()) {
						return;
					}
					IStructuredSelection currentSelection = (IStructuredSelection) masterTree
							.getSelection();
					// Only a selected software pack or pack family node is reloaded; any other
					// selection leaves the pages as they are.
					if (lastSelected != null
							&& currentSelection != null
							&& (currentSelection.getFirstElement() instanceof SoftwarePackNode || currentSelection
									.getFirstElement() instanceof SoftwarePackFamilyNode)) {
						AbstractMasterNode node = (AbstractMasterNode) currentSelection
								.getFirstElement();
						// we need to force the load, the selection might
						// refresh
						// but the policy may have changed
						showNode(node, true, true);
						if (node.canReveal(lastSelected)) {
							selectAndReveal(node.getClass(), lastSelected);
							// selectAndReveal changes the tree selection, which resets
							// SelectedDeliveryPackage through the selection listener, so the
							// package is recorded again afterwards.
							SelectedDeliveryPackage.getInstance()
									.setLastSelected(lastSelected);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns at the first SoftwarePack or SoftwarePackVersion found; an empty set gives false.
	 */
	private boolean hasInterestingObject(Set<ModelObject> objects) {
		for (ModelObject modelObject : objects) {
			if (modelObject instanceof SoftwarePack) {
				return true;
			}
			if (modelObject instanceof SoftwarePackVersion) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An expired client is checked before lost connectivity; each failure shows its own warning
	 * and returns false, and true is returned only when both checks pass.
	 */
	public boolean validateServerConnectivity(Shell shell, String title) {
		if (EventsService.getInstance().isExpiredClient()) {
			TransMessageDialog
					.openWarning(
							new TransDialogBrandingProvider(getBranding(), this),
							shell,
							title,
							"You are unable to perform this action at this time; your Admin Console is out of date. You must first upgrade before performing this action."); //$NON-NLS-1$
			return false;
		}
		if (EventsService.getInstance().isDisconnectedFromServer()) {
			TransMessageDialog
					.openWarning(
							new TransDialogBrandingProvider(getBranding(), this),
							shell,
							title,
							"You are unable to perform this action at this time; your Admin Console does not have connectivity to the SDC server or the server is unavailable. Try again later when connectivity has been restored."); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	public ITransToDoProvider getToDoProvider() {
		return notificationsTable;
	}

	/**
	 * The page is shown without reveal or reload, then the tree selection is cleared; the
	 * selection listener returns early on an empty selection, so the shown page is not replaced.
	 */
	public ConsoleDetailsPage showNonVisibleNode(AbstractMasterNode node) {
		ConsoleDetailsPage showNode = showNode(node, false, false);
		masterTree.setSelection(new StructuredSelection());
		return showNode;
	}

	/**
	 * With reload, a cached page is disposed and a new one built; a cached page that is reused
	 * gets aboutToShow, while a newly built one does not. A node whose createPage returns null
	 * leaves the details area as it is and returns null. When the introduction applies, it is put
	 * on top instead of the page and node listeners are not notified on that path.
	 */
	private ConsoleDetailsPage showNode(AbstractMasterNode node,
			boolean reveal, boolean reload) {
		ConsoleDetailsPage page = pagesByNode.get(node);
		if (page != null && reload) {
			// need to reload this bad boy
			page.dispose();
			page = null;
		}
		if (page == null) {
			// we need to show the page for real now
			page = doCreatePage(node);
			if (page == null) {
				// a node without a page of its own leaves the details area as it is
				return null;
			}
		} else {
			page.aboutToShow();
		}
		if (shouldShowIntroduction(page.getIntroductionInfo())) {
			introductionPage.reload(page.getIntroductionInfo(), this, node, reveal, page);
			detailsAreaStackLayout.topControl = introductionPage;
			detailsArea.layout(true, true);
			return page;
		}
		return showDetailsPage(node, reveal, page);
	}

	/**
	 * With reveal the page is first scrolled to its top through showTop; after the page becomes
	 * top control, each node change listener is told about the node.
	 */
	public ConsoleDetailsPage showDetailsPage(AbstractMasterNode node, boolean reveal, ConsoleDetailsPage page) {
		detailsAreaStackLayout.topControl = page;
		if (reveal)
			page.showTop();
		// StackLayout only changes which child is visible during a layout pass, so the new
		// topControl needs this call to appear.
		detailsArea.layout(true, true);
		
		for (INodeChangeListener listener : nodeListeners) {
			listener.nodeChanged(node);
		}
		
		return page;
	}

	/**
	 * The node builds its page as a child of detailsArea; the put replaces any earlier page for
	 * that node in the cache, so callers must dispose that old page themselves.
	 */
	private ConsoleDetailsPage doCreatePage(AbstractMasterNode node) {
		ConsoleDetailsPage page = node.createPage(detailsArea);
		if (page == null) {
			return null;
		}
		page.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		page.setMasterNode(node);
		pagesByNode.put(node, page);
		return page;
	}

	private class MasterTreeSelectionChangedListener implements
			ISelectionChangedListener {

		public MasterTreeSelectionChangedListener() {
		}

		/**
		 * The first element of the table's current selection is cast to AbstractMasterNode; an
		 * empty selection does nothing.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection currentSelection = (IStructuredSelection) masterTree
					.getSelection();
			AbstractMasterNode node = (AbstractMasterNode) currentSelection
					.getFirstElement();
			if (node == null) {
				return;
			}
			boolean reveal = false;
			boolean reload = false;
			// A ModifiedSelectionChangedEvent may ask for a reload when isControl is true and for
			// a reveal when the row was selected again; for example, both flags set force a
			// rebuilt page scrolled to its top.
			if (event instanceof ModifiedSelectionChangedEvent) {
				ModifiedSelectionChangedEvent mscEvent = (ModifiedSelectionChangedEvent) event;
				if (mscEvent.isControl()) {
					reload = true;
				}
				if (mscEvent.isSelectedAgain()) {
					reveal = true;
				}
			} 
			// Any notification selection is cleared, so the notifications table does not keep a
			// selection once a navigation node is chosen.
			if (notificationsTable.getSelectionIndices().length > 0) {
				notificationsTable.select(new int[0]);
			}
			// Picking a node in the tree forgets the last selected package; selectAndReveal and
			// the policy refresh record it again after their own selection changes.
			SelectedDeliveryPackage.getInstance().reset();
			UITracker.getInstance().uiUsed();
			showNode(node, reveal, reload);
		}
	}

	/**
	 * Runs after contributed bundles start: if the selected node has no cached page, because
	 * ClearContributedPagesRunnable removed it, the page is built again and shown; a node that
	 * still has a page is left untouched.
	 */
	public class RebuildSelectedPageRunnable implements Runnable {
		public RebuildSelectedPageRunnable() {
		}

		public void run() {
			IStructuredSelection currentSelection = (IStructuredSelection) masterTree
					.getSelection();
			Object first = currentSelection.getFirstElement();
			if (first instanceof AbstractMasterNode) {
				AbstractMasterNode node = (AbstractMasterNode) first;
				ConsoleDetailsPage page = pagesByNode.get(node);
				// we create the page if it should have been created but
				// was not
				if (page == null) {
					page = doCreatePage(node);
					if (page == null) {
						return;
					}
					detailsAreaStackLayout.topControl = page;
					detailsArea.layout(true, true);
				}
			}
		}
	}

	/**
	 * Collects the symbolic names of the stopping bundles and picks every node with a cached page
	 * whose page contributor bundle is among them. syncExec makes this call wait until those pages
	 * are disposed on the UI thread. A null list does nothing.
	 */
	public void bundlesStopping(List<Bundle> bundles) {
		if (bundles == null) {
			return;
		}
		Set<String> bundleIds = new HashSet<String>();
		for (Bundle bundle : bundles) {
			bundleIds.add(bundle.getSymbolicName());
		}
		Set<AbstractMasterNode> toClear = new HashSet<AbstractMasterNode>();
		Set<AbstractMasterNode> allNodes = pagesByNode.keySet();
		for (AbstractMasterNode abstractMasterNode : allNodes) {
			String pageContributorBundleId = abstractMasterNode
					.getPageContributorBundleId();
			if (pageContributorBundleId != null
					&& bundleIds.contains(pageContributorBundleId)) {
				toClear.add(abstractMasterNode);
			}
		}
		Display.getDefault().syncExec(new ClearContributedPagesRunnable(toClear));
	}

	/**
	 * Rebuilding is queued and only concerns the currently selected node; other cleared nodes get
	 * a page on their next showNode.
	 */
	public void bundlesStarted(List<Bundle> bundles) {
		Display.getDefault().asyncExec(new RebuildSelectedPageRunnable());
	}

	public class ClearContributedPagesRunnable implements Runnable {
		private Set<AbstractMasterNode> toClear;

		public ClearContributedPagesRunnable(Set<AbstractMasterNode> toClear) {
			this.toClear = toClear;
		}

		/**
		 * Removing the entry makes the next showNode or RebuildSelectedPageRunnable create a fresh
		 * page; nodes without a cached page are skipped.
		 */
		public void run() {
			for (AbstractMasterNode abstractMasterNode : toClear) {
				ConsoleDetailsPage page = pagesByNode.get(abstractMasterNode);
				if (page != null) {
					page.dispose();
					// the selected page is rebuilt once bundles are started
					// again
					pagesByNode.remove(abstractMasterNode);
				}
			}
		}
	}

	/**
	 * Shows the dashboard node without a tree selection, then rebuilds the cached pages of the
	 * listed node classes.
	 */
	public void showDashboardPage() {
		// show the dashboard and rebuild every cached page
		showNonVisibleNode(navigationProvider.getDashboardNode());
		resetPages(navigationProvider.getNodes(SoftwarePackNode.class));
		resetPages(navigationProvider.getNodes(SoftwarePackFamilyNode.class));
		resetPages(navigationProvider.getNodes(MarketplacesNode.class));
		resetPages(navigationProvider.getNodes(StandardLibraryNode.class));		
		resetPages(navigationProvider.getNodes(AccessPoliciesNode.class));
		resetPages(navigationProvider.getNodes(EnvironmentalPoliciesNode.class));
		resetPages(navigationProvider.getNodes(SecurityPoliciesNode.class));
		resetPages(navigationProvider.getNodes(UsersNode.class));
		resetPages(navigationProvider.getNodes(GroupsNode.class));		
		resetPages(navigationProvider.getNodes(SystemNode.class));
		resetPages(navigationProvider.getNodes(SupportNode.class));							
	}

	/**
	 * Only nodes that already have a cached page are touched; each page is disposed and rebuilt
	 * through doCreatePage, which replaces the cache entry, but the new page is not made the top
	 * control. A null or empty set does nothing.
	 */
	private void resetPages(Set<AbstractMasterNode> nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		for (AbstractMasterNode abstractMasterNode : nodes) {
			ConsoleDetailsPage page = pagesByNode.get(abstractMasterNode);
			if (page != null) {
				page.dispose();
				doCreatePage(abstractMasterNode);
			}
		}
	}

	/**
	 * A background Job that only queues the upgrade dialog on the UI thread; it always returns OK,
	 * even when no display is available.
	 */
	private class ShowNewAndNoteworthy extends Job {

		public ShowNewAndNoteworthy() {
			super("shwo news and noteworthy"); //$NON-NLS-1$
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			final IAdminDashboard dashboard = ConsoleMasterDetailsContentsHome.this;
			final Display display = Display.getDefault();
			if (display != null && !display.isDisposed()) {
				display.asyncExec(new Runnable() {
					public void run() {
						// The dialog opens on whatever shell is active when the runnable runs.
						if (display.isDisposed()) {
							return;
						}
						TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
								dashboard);
						AdminConsoleUpgradeDialog dialog = new AdminConsoleUpgradeDialog(dashboard, 
								brandingProvider, display.getActiveShell());
						dialog.open();
					}
				});
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Looks up the promoted package with the alert's guid; if none is found nothing happens,
	 * otherwise its history tab is revealed through selectAndReveal, which may route it to a
	 * family node.
	 */
	private final class ShowPackageRunnable implements Runnable {
		private TransAlertData alertSelected;

		public ShowPackageRunnable(TransAlertData alertSelected) {
			this.alertSelected = alertSelected;
		}

		public void run() {
			DeliveryPackage pack = AdminConsoleRoot.getRoot().getPackageByID(
					this.alertSelected.getGuid(),
					AdminConsoleRoot.VersionedModelObjectFilter.PROMOTED);
			if (pack == null) {
				return;
			}
			OpenPackageDetailsTab openPackageDetailsTab = new OpenPackageDetailsTab(
					pack, PackageDetailsPage.Tab.HISTORY);
			ConsoleMasterDetailsContentsHome.this.getNavigationManager()
					.selectAndReveal(SoftwarePackNode.class,
							openPackageDetailsTab);
		}
	}

	/**
	 * Only ERROR alerts that carry a guid open a package; the lookup and navigation are queued on
	 * the UI thread.
	 */
	public void alertNotificationSelected(TransAlertData alertSelected) {
		if (alertSelected.getSeverity() == IStatus.ERROR) {
			if (alertSelected.getGuid() == null) {
				return;
			}
			Display.getDefault().asyncExec(new ShowPackageRunnable(alertSelected));
		}
	}

	public void modelAdded(VersionedModelObject object) {
		// not interested
	}

	public void modelUpdated(VersionedModelObject object, ModelObject... attributes) {
		// not interested
	}

	public void modelCommitted(VersionedModelObject object) {
		// not interested
	}

	public void modelPromoted(VersionedModelObject object) {
		// not interested
	}

	/**
	 * Only delegation policy changes matter; other versioned objects are ignored.
	 */
	public void modelReceivedInboundChanges(VersionedModelObject object) {
		if (object instanceof DelegationPolicy) {
			refreshDelegationPolicyChange((DelegationPolicy) object);
		}
	}

	public void modelReceivedInboundChanges(ImmutableModelObject object) {
		// updates to this object reload the page of the last selected
		// package through its delegation policy
		if (object instanceof PrincipalDeliveryPackages) {
			DeliveryPackage lastSelected = SelectedDeliveryPackage
					.getInstance().getLastSelected();
			if (lastSelected == null) {
				return;
			}
			// The policy passed on is the one of the last selected package itself, so the id check
			// in refreshDelegationPolicyChange compares that policy with itself.
			DelegationPolicy dp = AdminConsoleRoot.getRoot().getDelegationPolicyForPackage(lastSelected);
			if( dp != null )
			{
				refreshDelegationPolicyChange(dp);
			}
		}
	}

	@Override
	public void addNodeChangeListener(INodeChangeListener listener) {
		nodeListeners.add(listener);
	}
}

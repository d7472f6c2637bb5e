/*
 * Builds the dashboard's jumpstart group: a column of hyperlink rows that walk the user through
 * installing packs, creating, testing, committing and promoting packages, and sharing them on the
 * portal, plus a row of recently changed objects. createControls builds every row, then registers
 * the section with the console root for outgoing changes and with the data service for inbound
 * model objects, and unregisters both when the group is disposed. Each setup method reads current
 * state from AdminConsoleRoot, keeps only objects the user may edit, wraps each one in a small
 * ITransAction inner class and hands the array to its row; clicking an action navigates the
 * dashboard. Listener callbacks and modelChanged all go through updateUI, which reruns the setups
 * on the UI thread. The section is also an IDynamicModelFilter whose accepts method is passed to
 * the root when the recent-objects row is filled.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IDynamicModelFilter;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackKind;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.container.OutgoingChangesToDos;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AccessPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.AddNewPackageForFamily;
import com.privavik.pulse.tools.delivery.admin.model.AddNewPackageForPack;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.model.EnvironmentalPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.GroupsNode;
import com.privavik.pulse.tools.delivery.admin.model.MarketplacesNode;
import com.privavik.pulse.tools.delivery.admin.model.OpenPackageDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.SecurityPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackFamilyNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.model.StandardLibraryNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.TitledVisualizationDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.GetPacksService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The license and portal rows are filled once in createControls; the other five rows are rebuilt
 * by updateUI whenever the outgoing, promotable or inbound model state changes.
 */
public class DashboardJumpstartSection extends
		ConsoleModelObjectSection<AdminConsoleRoot> implements
		IDynamicModelFilter, IOutgoingChangesListener,
		IInboundModelObjectsListener {

	/**
	 * One hyperlink row per jumpstart step; each is created in createControls and must exist
	 * before its setup method runs, because every setup calls setActions on its row.
	 */
	private TransHyperlinksWithDetails open;
	private TransHyperlinksWithDetails promote;
	private TransHyperlinksWithDetails create;
	private TransHyperlinksWithDetails test;
	private TransHyperlinksWithDetails commit;
	private TransHyperlinksWithDetails license;
	private TransHyperlinksWithDetails portal;
	private TransGroup group;
	/**
	 * Resolved from the group on the first call to accepts and cached for later calls.
	 */
	private ITransAccessControl accessControl;
	/**
	 * Name of a system property; when it is set, its value is appended to the group title.
	 */
	private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";

	public DashboardJumpstartSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	public Control createControls(Composite parent) {
		// The group is created first because every row and the label below use it as their parent,
		// and rows are laid out in the order they are created.
		this.group = new TransGroup("jumpstartgroup", getDashboard()
				.getBranding(), parent);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		this.group.setLayoutData(gd);

		this.group.setText(getTitle());
		// Starts from the shared group layout, then tightens row spacing and pulls the top margin
		// up by two pixels.
		GridLayout layout = GridLayoutUtil.toGroupLayout(new GridLayout());
		layout.verticalSpacing = 4;
		layout.marginTop = layout.marginTop - 2;
		this.group.setLayout(layout);
		this.group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.dashboard_delivery_center_jumpstart));

		// This suffix text is the second argument to setActionSurrounds on every row, so all rows
		// share the same trailing wording.
		String jumpActionsHyperlink = getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_AND_SUFFIX_TEXT);

		this.license = new TransHyperlinksWithDetails("license",
				getDashboard().getBranding(), this.group, SWT.NONE);
		this.license.setImage(getDashboard().getImages().get(
				DashboardKeys.JUMPSTART_LICENSE));
		this.license.setTitle(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_STEP1_TEXT));
		// Non-system-admins, and servers with pack install disabled, get "view packs" wording
		// instead of "install packs"; InstallPacksAction re-evaluates the same condition to pick
		// its own text and behaviour.
		if (isInstallPackDisabled()) {
			this.license.setActionSurrounds(getDashboard().getConfiguration()
					.get(DashboardKeys.JUMPSTART_PACKS_VIEW_TEXT),
					jumpActionsHyperlink);
		} else {
			this.license.setActionSurrounds(getDashboard().getConfiguration()
					.get(DashboardKeys.JUMPSTART_INSTALL_PACKS),
					jumpActionsHyperlink);
		}
		// The license row always has exactly one action; it keeps the group's shell so the
		// get-packs wizard can open over it.
		this.license
				.setActions(new InstallPacksAction[] { new InstallPacksAction(group
						.getShell()) });

		this.license.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));

		this.create = new TransHyperlinksWithDetails("create",
				getDashboard().getBranding(), this.group, SWT.NONE);
		this.create.setImage(getDashboard().getImages().get(
				DashboardKeys.JUMPSTART_CREATE));
		this.create.setTitle(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_STEP2_TEXT));
		this.create.setActionSurrounds(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_ADD_PACKAGE_TEXT),
				jumpActionsHyperlink);
		this.create.setNoActionsText(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_CREATE_NO_PACKAGES_TEXT));
		// Called only after the row's surround and no-actions texts are set, so an empty result
		// shows the no-packages text.
		setupCreate();
		this.create.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		this.test = new TransHyperlinksWithDetails("test", getDashboard()
				.getBranding(), this.group, SWT.NONE);
		this.test.setImage(getDashboard().getImages().get(
				DashboardKeys.JUMPSTART_TEST));
		this.test.setTitle(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_STEP3_TEXT));
		this.test.setActionSurrounds(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_TEST_TEXT), jumpActionsHyperlink);
		this.test.setNoActionsText(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_TEST_NO_ITEMS_TEXT));
		setupTest();
		this.test.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		this.commit = new TransHyperlinksWithDetails("commit", getDashboard()
				.getBranding(), this.group, SWT.NONE);
		this.commit.setImage(getDashboard().getImages().get(
				DashboardKeys.JUMPSTART_COMMIT));
		this.commit.setTitle(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_STEP4_TEXT));
		this.commit.setActionSurrounds(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_REVIEW_CHANGES_TEXT),
				jumpActionsHyperlink);
		this.commit.setNoActionsText(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_COMMIT_NO_ITEMS_TEXT));
		setupCommit();
		this.commit
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		this.promote = new TransHyperlinksWithDetails("promote", getDashboard()
				.getBranding(), this.group, SWT.NONE);
		this.promote.setImage(getDashboard().getImages().get(
				DashboardKeys.JUMPSTART_PROMOTE));
		this.promote.setTitle(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_STEP5_TEXT));
		this.promote.setActionSurrounds(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_PREPARE_DELIVERY_TEXT),
				jumpActionsHyperlink);
		this.promote.setNoActionsText(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_PROMOTE_NO_ITEMS_TEXT));
		setupPromote();
		this.promote.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));

		this.portal = new TransHyperlinksWithDetails("portal", getDashboard()
				.getBranding(), this.group, SWT.NONE);
		this.portal
				.setImage(getDashboard().getImages().get(
						DashboardKeys.JUMPSTART_PORTAL));
		this.portal.setTitle(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_STEP6_TEXT));
		this.portal.setActionSurrounds(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_SHARE_PACKAGES_TEXT),
				jumpActionsHyperlink);
		// The portal row always gets one action from setupPortal, so its no-actions text is left
		// empty.
		this.portal.setNoActionsText("");
		setupPortal();
		this.portal.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		TransLabel canAlso = new TransLabel(getDashboard().getBranding(),
				this.group);
		canAlso.setText(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_CAN_ALSO_TEXT));
		// The label takes its background from the group so it blends with the hyperlink rows.
		canAlso.setBackgroundContributor(group);
		canAlso.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		this.open = new TransHyperlinksWithDetails("open", getDashboard()
				.getBranding(), this.group, SWT.NONE);
		this.open.setTitle(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_RECENTLY_CHANGED_TEXT));
		this.open.setActionSurrounds(
				getDashboard().getConfiguration().get(
						DashboardKeys.JUMPSTART_BACK_TO_TEXT),
				jumpActionsHyperlink);
		this.open.setNoActionsText(getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_OPEN_NO_ITEMS_TEXT));
		// setupOpen posts its work to the UI thread, so this row is only filled after
		// createControls has returned.
		setupOpen();
		this.open.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Listeners are added after every row field is assigned, since each callback ends up
		// calling setup methods that touch all the rows.
		AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		// Unregistering on dispose stops the root and the data service from calling updateUI on a
		// section whose widgets are gone.
		this.group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeOutgoingChangesListener(
						DashboardJumpstartSection.this);
				DeliveryDataService.getInstance()
						.removeInboundModelObjectsListener(
								DashboardJumpstartSection.this);
			}
		});
		return this.group;
	}

	/**
	 * Example: with the property set to "ops" and a configured title "Jumpstart", the result is
	 * "Jumpstart (running as ops)"; without the property the configured title is returned
	 * unchanged.
	 */
	private String getTitle() {
		String title = getDashboard().getConfiguration().get(
				DashboardKeys.JUMPSTART_GROUP_TITLE);
		String user = System.getProperty(USER_PREFIX);
		if (user != null) {
			title += " (running as " + user + ")";
		}
		return title;
	}

	/**
	 * Runs on the UI thread through asyncExec; asks the root for the last modified objects,
	 * passing this section as the filter and a count of 3, and shows one OpenAction per returned
	 * object.
	 */
	private void setupOpen() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				Set<VersionedModelObject> lastModified = AdminConsoleRoot
						.getRoot().getAuthorizedLastModified(
								DashboardJumpstartSection.this, 3);
				// Actions follow the iteration order of the set the root returns.
				OpenAction[] openActions = new OpenAction[lastModified.size()];
				int i = 0;
				for (VersionedModelObject object : lastModified) {
					openActions[i++] = new OpenAction(object);
				}
				// An empty result sets an empty array, which shows the row's no-items text, and
				// returns without redrawing.
				if (openActions.length == 0) {
					DashboardJumpstartSection.this.open
							.setActions(new OpenAction[] {});
					return;
				}
				DashboardJumpstartSection.this.open.setActions(openActions);
				// The redraw is skipped if the row was disposed before this runnable got its turn.
				if (!DashboardJumpstartSection.this.open.isDisposed()) {
					DashboardJumpstartSection.this.open.redraw();
				}
			}
		});
	}

	/**
	 * Lists promotable objects the user may edit; a non-empty promote list whose entries are all
	 * filtered out still ends with an empty action array.
	 */
	private void setupPromote() {
		Set<VersionedModelObject> promoteList = AdminConsoleRoot.getRoot()
				.getPromoteList();
		if (promoteList.isEmpty()) {
			this.promote.setActions(new PromoteAction[] {});
			return;
		}
		List<ITransAction> actions = new ArrayList<ITransAction>();

		// selectEditable takes the group so it can find the access control that applies to this
		// part of the widget tree.
		for (VersionedModelObject vmo : AccessControlUtil.selectEditable(
				promoteList, this.group)) {
			actions.add(new PromoteAction(vmo));
		}
		this.promote.setActions(actions.toArray(new PromoteAction[actions
				.size()]));
	}

	private void setupPortal() {
		this.portal.setActions(new OpenPortalAction[] { new OpenPortalAction() });
	}

	/**
	 * Offers one action per editable outgoing change; an empty result sets an empty array so the
	 * no-items text is shown.
	 */
	private void setupCommit() {
		Set<VersionedModelObject> commitList = AdminConsoleRoot.getRoot()
				.getOutgoingChanges();
		List<ITransAction> actions = new ArrayList<ITransAction>();

		for (VersionedModelObject vmo : AccessControlUtil.selectEditable(
				commitList, this.group)) {
			actions.add(new CommitAction(vmo));
		}

		if (actions.isEmpty()) {
			this.commit.setActions(new CommitAction[] {});
			return;
		}

		this.commit
				.setActions(actions.toArray(new CommitAction[actions.size()]));
	}

	/**
	 * Uses the same outgoing-change list as setupCommit but keeps only delivery packages that are
	 * not deleted. Example: outgoing {package A, deleted package B, policy C} yields a single
	 * TestAction for A.
	 */
	private void setupTest() {
		Set<VersionedModelObject> commitList = AdminConsoleRoot.getRoot()
				.getOutgoingChanges();
		List<ITransAction> actions = new ArrayList<ITransAction>();

		for (VersionedModelObject vmo : AccessControlUtil.selectEditable(
				commitList, this.group)) {
			if (vmo instanceof DeliveryPackage) {
				DeliveryPackage dp = (DeliveryPackage) vmo;
				if (!dp.isDeleted()) {
					actions.add(new TestAction(dp));
				}
			}
		}

		if (actions.isEmpty()) {
			this.test.setActions(new TestAction[] {});
			return;
		}

		this.test.setActions(actions.toArray(new TestAction[actions.size()]));
	}

	/**
	 * Offers one action per pack family and one per remaining MY_SOFTWARE pack, sorted by
	 * displayed text. Example: family F holding packs p1 and p2, and MY_SOFTWARE packs {p1, p3},
	 * give actions for F and p3.
	 */
	private void setupCreate() {
		SortedSet<SoftwarePackFamily> families = AdminConsoleRoot.getRoot()
				.getPackFamilies();
		// Copies the packs into a new TreeSet so the removeAll below changes only this local set,
		// not the set the root returned.
		SortedSet<SoftwarePack> packs = new TreeSet<SoftwarePack>(
				AdminConsoleRoot.getRoot().getPacksByKind(
						SoftwarePackKind.MY_SOFTWARE));
		// packs belonging to a family are offered through the family entry
		for (SoftwarePackFamily spf : families) {
			packs.removeAll(spf.getPacks());
		}

		if (packs.isEmpty() && families.isEmpty()) {
			this.create.setActions(new CreateAction[] {});
			return;
		}

		// Sized to exactly fill both loops: families first, then packs, before sorting reorders
		// them.
		CreateAction[] actions = new CreateAction[packs.size()
				+ families.size()];
		int i = 0;
		for (SoftwarePackFamily spf : families) {
			actions[i++] = new CreateAction(spf);
		}
		for (SoftwarePack spack : packs) {
			actions[i++] = new CreateAction(spack);
		}
		// Compares case-insensitively by getText, so a pack without a branding title, whose text
		// is "", sorts first.
		Arrays.sort(actions, new Comparator<CreateAction>() {
			public int compare(CreateAction first, CreateAction second) {
				return first.getText()
						.compareToIgnoreCase(second.getText());
			}
		});
		this.create.setActions(actions);
		// The number of links may have changed, so the parent is laid out again on a later
		// UI-thread turn.
		if (!this.create.isDisposed()) {
			this.create.getDisplay().asyncExec(new LayoutCreate());
		}
	}

	/**
	 * Model changes refresh the same rows as the listener callbacks.
	 */
	@Override
	protected void modelChanged() {
		updateUI();
	}

	/**
	 * Reruns the five dynamic setups inside asyncExec so the widgets are always updated on the UI
	 * thread, whichever thread delivered the notification; license and portal are not rebuilt.
	 * setupOpen posts yet another runnable, so the open row updates one turn after the others.
	 */
	private void updateUI() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				DashboardJumpstartSection.this.setupCommit();
				DashboardJumpstartSection.this.setupPromote();
				DashboardJumpstartSection.this.setupCreate();
				DashboardJumpstartSection.this.setupOpen();
				DashboardJumpstartSection.this.setupTest();
			}
		});
	}

	/**
	 * True for any user who is not a system admin. For a system admin it is true only when a
	 * server runtime exists and reports pack install disabled; a null runtime leaves installing
	 * enabled.
	 */
	private boolean isInstallPackDisabled() {
		if (!AdminConsoleRoot.getRoot().isSystemAdmin()) {
			return true;
		}

		ServerRuntime sr = AdminConsoleRoot.getRoot().getServerRuntime();
		if (sr != null) {
			if (sr.hasPackInstallDisabled()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Any change to the outgoing list can affect the commit, test, promote and recent rows, so the
	 * whole section is refreshed.
	 */
	public void outgoingObjectsListChanged(Set<VersionedModelObject> outgoing) {
		updateUI();
	}

	/**
	 * A repeated update of one outgoing object changes only its place among recent objects, so
	 * only the open row is rebuilt.
	 */
	public void outgoingObjectUpdatedAgain(VersionedModelObject object) {
		setupOpen();
	}

	public void promotableObjectsListChanged(
			Set<VersionedModelObject> promoteables) {
		updateUI();
	}

	/**
	 * Refreshes only when at least one added or removed object is a VersionedModelObject or a
	 * SoftwarePack; other inbound changes leave the rows untouched.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> added,
			Set<ModelObject> removed) {
		if (containsInterestingObjects(added)
				|| containsInterestingObjects(removed)) {
			updateUI();
		}
	}

	/**
	 * Returns on the first match; an empty set returns false.
	 */
	private boolean containsInterestingObjects(Set<ModelObject> modifiedObjects) {
		for (ModelObject object : modifiedObjects) {
			if ((object instanceof VersionedModelObject)
					|| (object instanceof SoftwarePack)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the access control from the group on the first call, so it needs createControls to
	 * have run; after that it answers with canEdit for each object.
	 */
	public boolean accepts(ModelObject object) {
		if (this.accessControl == null) {
			this.accessControl = AccessControlUtil
					.findAccessControl(this.group);
		}
		return this.accessControl.canEdit(object);
	}

	/**
	 * Row entry for a recently changed object; its text is the object's title from the dashboard's
	 * title decorator.
	 */
	public class OpenAction implements ITransAction {
		VersionedModelObject modelObject;

		public OpenAction(VersionedModelObject modelObject) {
			this.modelObject = modelObject;
		}

		public Image getImage() {
			return null;
		}

		public String getText() {
			TitledVisualizationDecorator tvd = this.modelObject
					.getDecorator(TitledVisualizationDecorator.class,
							DashboardJumpstartSection.this.getDashboard());
			return tvd.getTitle();
		}

		/**
		 * Chooses the navigation node by the object's runtime type: packages, the three policy
		 * kinds, groups and marketplaces; an object of any other type makes the click do nothing.
		 */
		public void run(int buttonNumber, int count) {
			if ((this.modelObject instanceof DeliveryPackage)) {
				DashboardJumpstartSection.this
						.getDashboard()
						.getNavigationManager()
						.selectAndReveal(SoftwarePackNode.class,
								this.modelObject);
			} else if ((this.modelObject instanceof SecurityPolicy)) {
				DashboardJumpstartSection.this
						.getDashboard()
						.getNavigationManager()
						.selectAndReveal(SecurityPoliciesNode.class,
								this.modelObject);
			} else if ((this.modelObject instanceof AccessPolicy)) {
				DashboardJumpstartSection.this
						.getDashboard()
						.getNavigationManager()
						.selectAndReveal(AccessPoliciesNode.class,
								this.modelObject);
			} else if ((this.modelObject instanceof EnvironmentalPolicy)) {
				DashboardJumpstartSection.this
						.getDashboard()
						.getNavigationManager()
						.selectAndReveal(EnvironmentalPoliciesNode.class,
								this.modelObject);
			} else if ((this.modelObject instanceof DeliveryGroup)) {
				DashboardJumpstartSection.this
						.getDashboard()
						.getNavigationManager()
						.selectAndReveal(GroupsNode.class, this.modelObject);
			} else if ((this.modelObject instanceof Marketplace)) {
				DashboardJumpstartSection.this
						.getDashboard()
						.getNavigationManager()
						.selectAndReveal(MarketplacesNode.class,
								this.modelObject);
			}
		}

		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Promote entry; clicking reveals the object in the outgoing-changes to-do view.
	 */
	private class PromoteAction implements ITransAction {
		private VersionedModelObject modelObject;

		public PromoteAction(VersionedModelObject modelObject) {
			this.modelObject = modelObject;
		}

		public Image getImage() {
			return null;
		}

		public String getText() {
			TitledVisualizationDecorator tvd = this.modelObject
					.getDecorator(TitledVisualizationDecorator.class,
							DashboardJumpstartSection.this.getDashboard());
			return tvd.getTitle();
		}

		public void run(int buttonNumber, int count) {
			DashboardJumpstartSection.this.getDashboard()
					.getNavigationManager()
					.selectAndReveal(OutgoingChangesToDos.class, this.modelObject);
		}

		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Commit entry; like PromoteAction, it reveals the object in the outgoing-changes to-do view,
	 * which is where both steps are carried out.
	 */
	private class CommitAction implements ITransAction {
		private VersionedModelObject object;

		public CommitAction(VersionedModelObject object) {
			this.object = object;
		}

		public Image getImage() {
			return null;
		}

		public String getText() {
			TitledVisualizationDecorator tvd = this.object
					.getDecorator(TitledVisualizationDecorator.class,
							DashboardJumpstartSection.this.getDashboard());
			return tvd.getTitle();
		}

		public void run(int buttonNumber, int count) {
			DashboardJumpstartSection.this.getDashboard()
					.getNavigationManager()
					.selectAndReveal(OutgoingChangesToDos.class, this.object);
		}

		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Opens the system browser at the root path of the portal endpoint.
	 */
	private final class OpenPortalAction implements ITransAction {
		public void run(int buttonNumber, int count) {
			try {
				BrowserServices
						.openURL(new URL(
								DeliveryURLService
										.getInstance()
										.getURLTo(WSType.PORTALEND, "/")));
			} catch (Exception e) {
				DeliveryErrorService
						.getDefault()
						.handle(
								IStatus.ERROR,
								0,
								"Could not open a browser to the portal",
								e, DeliveryErrorService.ErrorKind.ADMIN);
			}
		}

		public boolean isEnabled() {
			return true;
		}

		public String getText() {
			return DashboardJumpstartSection.this.getDashboard()
					.getConfiguration().get(
							DashboardKeys.JUMPSTART_SHARE_PACKAGES_PORTAL_TEXT);
		}

		public Image getImage() {
			return null;
		}
	}

	/**
	 * Posted by setupCreate after its actions change; layout(true, true) discards cached sizes for
	 * all descendants so the resized row is measured again.
	 */
	private final class LayoutCreate implements Runnable {
		public void run() {
			DashboardJumpstartSection.this.create.getParent().layout(true,
					true);
			DashboardJumpstartSection.this.create.getParent().redraw();
		}
	}

	/**
	 * Exactly one of the two fields is set, depending on which constructor was used; run treats a
	 * null pack as meaning a family entry.
	 */
	private class CreateAction implements ITransAction {
		private SoftwarePack softwarePack;
		private SoftwarePackFamily softwarePackFamily;

		public CreateAction(SoftwarePack softwarePack) {
			this.softwarePack = softwarePack;
		}

		public CreateAction(SoftwarePackFamily softwarePackFamily) {
			this.softwarePackFamily = softwarePackFamily;
		}

		public Image getImage() {
			return null;
		}

		/**
		 * Families show their id, except one id that is mapped to a fixed display title; packs
		 * show their branding title; a pack with no branding or title gives "", which
		 * setupCreate's sort places first.
		 */
		public String getText() {
			if (this.softwarePackFamily != null) {
				if ("myeclipse".equals(this.softwarePackFamily.getId())) {
					return "MyEclipse Secure Packages";
				}
				return this.softwarePackFamily.getId();
			} else if (this.softwarePack != null
					&& this.softwarePack.getBranding() != null
					&& this.softwarePack.getBranding().getTitle() != null) {
				return this.softwarePack.getBranding().getTitle();
			}
			return "";
		}

		/**
		 * Navigation carries a marker object, so the target node can begin adding a new package
		 * for that pack or family.
		 */
		public void run(int buttonNumber, int count) {
			if (softwarePack != null) {
				DashboardJumpstartSection.this
						.getDashboard()
						.getNavigationManager()
						.selectAndReveal(SoftwarePackNode.class,
								new AddNewPackageForPack(this.softwarePack));
			} else {
				DashboardJumpstartSection.this
						.getDashboard()
						.getNavigationManager()
						.selectAndReveal(SoftwarePackFamilyNode.class,
								new AddNewPackageForFamily(
										this.softwarePackFamily));
			}
		}

		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * The disabled flag is captured once when the action is built in createControls, so later
	 * changes to admin rights or server settings do not affect it until the controls are created
	 * again.
	 */
	private class InstallPacksAction implements ITransAction {
		private Shell shell;
		private boolean installPackDisabled;

		public InstallPacksAction(Shell shell) {
			this.shell = shell;
			this.installPackDisabled = isInstallPackDisabled();
		}

		public Image getImage() {
			return null;
		}

		public String getText() {
			if (installPackDisabled) {
				return DashboardJumpstartSection.this.getDashboard()
						.getConfiguration().get(
								DashboardKeys.JUMPSTART_VIEW_PACKS_TEXT);
			}
			return DashboardJumpstartSection.this.getDashboard()
					.getConfiguration().get(
							DashboardKeys.JUMPSTART_PACKS_TEXT);
		}

		/**
		 * When installing is disabled the standard library node is revealed, with this section
		 * passed as the selection; otherwise the get-packs wizard opens over the stored shell.
		 */
		public void run(int buttonNumber, int count) {
			if (installPackDisabled) {
				DashboardJumpstartSection.this.getDashboard()
						.getNavigationManager()
						.selectAndReveal(StandardLibraryNode.class,
								DashboardJumpstartSection.this);
			} else {
				GetPacksService.getInstance().showGetPacksWizard(this.shell,
						DashboardJumpstartSection.this.getDashboard());
			}
		}

		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Test entry for a non-deleted delivery package; its text is the package's branding title.
	 */
	private class TestAction implements ITransAction {
		private DeliveryPackage pack;

		public TestAction(DeliveryPackage pack) {
			this.pack = pack;
		}

		public Image getImage() {
			return null;
		}

		public String getText() {
			return pack.getBranding().getTitle();
		}

		/**
		 * Reveals the package node and opens its details page directly on the testing tab.
		 */
		public void run(int buttonNumber, int count) {
			OpenPackageDetailsTab openDetails = new OpenPackageDetailsTab(
					pack, PackageDetailsPage.Tab.TESTING);
			DashboardJumpstartSection.this.getDashboard()
					.getNavigationManager()
					.selectAndReveal(SoftwarePackNode.class, openDetails);
		}

		public boolean isEnabled() {
			return true;
		}
	}
}

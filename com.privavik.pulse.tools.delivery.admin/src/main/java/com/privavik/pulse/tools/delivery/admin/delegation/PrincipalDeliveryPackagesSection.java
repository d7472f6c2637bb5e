/*
 * Shows the active principal delivery packages in a table, and swaps in a bold "no principal
 * packages" message through a stack layout when there are none. Toolbar actions on the group
 * migrate a promoted standalone package to principal, turn a selected principal back into a
 * standalone, or change a principal's delegation policy. Each action confirms through a dialog and
 * then schedules a job. Package-change callbacks, package creation and inbound promotion changes
 * all reach the viewer through Display.asyncExec, and a refreshing flag merges bursts of refresh
 * requests. doCreateControls must run before any method that touches the viewer, the group or the
 * actions.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot.VersionedModelObjectFilter;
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
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.IPackageChangedListener;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesTableRenderer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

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
 * Details section bound to the root's PrincipalDeliveryPackages model object. It also acts as a
 * listener for package decorators, viewer selection, inbound model changes and package creation,
 * so the table can be refreshed from several sources.
 */
public class PrincipalDeliveryPackagesSection extends
		ConsoleImmutableModelObjectSection<PrincipalDeliveryPackages> implements
		IDetailsSection, IPackageChangedListener, ISelectionChangedListener,
		IInboundModelObjectsListener, SoftwarePackContext.IDeliveryPackageCreationCallback {

	private TransTableViewer packagesViewer;
	private TransGroup group;
	private MakePrincipalAction makePrincipalAction;
	private MakeStandaloneAction makeStandaloneAction;
	private ChangePolicyAction changePolicyAction;

	/**
	 * Set by scheduleRefresh before it posts a RefreshViewerRunnable, and cleared by that runnable
	 * after the refresh. While it is true, further requests are dropped, so three packageChanged
	 * calls before the UI thread runs give a single refresh. volatile makes the write done on the
	 * UI thread visible to callers on other threads.
	 */
	private volatile boolean refreshing;

	/**
	 * Package-visible images taken from the dashboard's 22-pixel image set in doCreateControls;
	 * they stay null until then.
	 */
	Image liveImage;
	Image promotableImage;
	Image committableImage;
	Image buildableImage;

	private ITransBrandingProvider branding;

	/**
	 * Layout of the group; its topControl decides whether messageComposite or tableComposite is
	 * visible, and only one of them shows at a time.
	 */
	private StackLayout stackLayout;
	private TransComposite messageComposite;
	private TransComposite tableComposite;
	private TransLabel principalsMessageLabel;

	public PrincipalDeliveryPackagesSection(ITransBrandingProvider branding,
			IAdminDashboard dashboard) {
		super(dashboard);
		this.branding = branding;
		// Registration happens in the constructor, before any controls exist, so inbound changes
		// can arrive while packagesViewer is still null; setInputAndRefresh checks for that.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
	}

	/**
	 * Factory that doCreateControls uses to build the table viewer; a subclass can override it to
	 * supply another visualization.
	 */
	protected TraditionalTransTableVisualization<DeliveryPackage, ?> createPackagesVisualization() {
		return new PrincipalPackagesVisualization();
	}

	/**
	 * Returns null until doCreateControls has built the group.
	 */
	public Control getControl() {
		return group;
	}

	/**
	 * Needs packagesViewer, so it only works after doCreateControls. The listener is also stored
	 * on the make-principal action when that action exists.
	 */
	public void addOpenListener(IOpenListener openListener) {
		packagesViewer.addOpenListener(openListener);
		if (makePrincipalAction != null)
			makePrincipalAction.addOpenListener(openListener);
	}

	/**
	 * Only one refresh is queued at a time: the first call sets the flag and posts the runnable,
	 * and later calls return at once until the runnable has run on the UI thread.
	 */
	public void scheduleRefresh() {
		if (refreshing)
			return;

		refreshing = true;
		Display.getDefault().asyncExec(new RefreshViewerRunnable());
	}

	/**
	 * Any decorator change only queues a refresh; it does not reload the input set.
	 */
	public void packageChanged(PackageDetailsDecorator decorator) {
		scheduleRefresh();
	}

	/**
	 * Builds the controls in a fixed order: images, the group and its actions, the two stacked
	 * composites, then the viewer and its listeners, and finally refreshTopControl, which needs
	 * both composites and the stack layout in place.
	 */
	protected Control doCreateControls(Composite parent) {
		liveImage = getDashboard().getImages().get(
				DashboardKeys.LIVE_IMAGE_22);
		promotableImage = getDashboard().getImages().get(
				DashboardKeys.TODO_OUTGOING_PROMOTABLE_IMAGE_22);
		committableImage = getDashboard().getImages().get(
				DashboardKeys.TODO_OUTGOING_COMMITABLE_IMAGE_22);
		buildableImage = getDashboard().getImages().get(
				DashboardKeys.TODO_OUTGOING_BUILDABLE_IMAGE_22);

		stackLayout = new StackLayout();

		group = new TransGroup("packagesgroup", branding, parent);
		GridLayoutUtil.toGroupWithTableLayout(new GridLayout()).verticalSpacing = 2;
		// With a stack layout the group shows one child at a time. The GridData below places the
		// group itself across two columns of the parent with a 260-pixel height hint.
		group.setLayout(stackLayout);
		GridData groupGD = GridLayoutUtil.toGroupData(new GridData(SWT.FILL,
				SWT.FILL, false, false, 2, 1));
		groupGD.heightHint = 260;
		group.setLayoutData(groupGD);
		group.setText(getDashboard().getConfiguration().get(
				TeamDelegationKeys.PACKAGE_DELEGATION_PRINCIPAL_DETAILS));

		// The section is passed in so the job started by the action can reach it.
		makePrincipalAction = new MakePrincipalAction(this);
		group.addAction(makePrincipalAction);

		makeStandaloneAction = new MakeStandaloneAction();
		group.addAction(makeStandaloneAction);

		changePolicyAction = new ChangePolicyAction(this);
		group.addAction(changePolicyAction);

		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.advanced_team_packages));

		// The message and table composites are both children of the group; refreshTopControl picks
		// which one the stack layout shows.
		this.messageComposite = new TransComposite("emptyprincipalsmessage",
				branding, group, SWT.NULL);

		this.tableComposite = new TransComposite("tableofprincipals", branding,
				group, SWT.NULL);

		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		messageComposite.setLayout(layout);
		GridData messageGD = GridLayoutUtil.toGroupData(new GridData(SWT.FILL,
				SWT.FILL, true, true, 2, 1));
		messageComposite.setLayoutData(messageGD);
		messageComposite.setBackgroundContributor(group);

		principalsMessageLabel = new TransLabel(branding, messageComposite);
		principalsMessageLabel.setBackgroundContributor(group);
		principalsMessageLabel.setText("There are no Principal Packages");

		GridData noPrincipalLabelGD = new GridData();
		noPrincipalLabelGD.horizontalAlignment = SWT.CENTER;
		noPrincipalLabelGD.verticalAlignment = SWT.CENTER;
		noPrincipalLabelGD.grabExcessHorizontalSpace = true;
		noPrincipalLabelGD.grabExcessVerticalSpace = true;
		principalsMessageLabel.setLayoutData(noPrincipalLabelGD);
		principalsMessageLabel.setBackgroundContributor(group);
		getDashboard().getToolkit().makeBold(principalsMessageLabel);

		// The table composite gets the same 260-pixel height hint as the group, so the table area
		// does not shrink when it replaces the message.
		GridLayout tableLayout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		tableLayout.verticalSpacing = 2;
		GridData tableGD = GridLayoutUtil.toGroupData(new GridData(SWT.FILL,
				SWT.FILL, false, false, 2, 1));
		tableGD.heightHint = 260;
		tableComposite.setLayout(tableLayout);
		tableComposite.setLayoutData(tableGD);

		// The viewer is created inside tableComposite, so it is visible only while that composite
		// is the stack's top control.
		packagesViewer = createPackagesVisualization()
				.createViewer(tableComposite);
		GridData packagesViewerGD = new GridData();
		packagesViewerGD.horizontalAlignment = GridData.FILL;
		packagesViewerGD.verticalAlignment = GridData.FILL;
		packagesViewerGD.grabExcessHorizontalSpace = true;
		packagesViewerGD.grabExcessVerticalSpace = true;
		packagesViewer.getControl().setLayoutData(packagesViewerGD);
		packagesViewer.getTable().setBackgroundContributor(group);
		packagesViewer.setContentProvider(new DelegatedPackagesContentProvider());
		// Both selection-aware actions listen on the viewer directly, so their enabled state
		// follows each selection change.
		packagesViewer.addSelectionChangedListener(makeStandaloneAction);
		packagesViewer.addSelectionChangedListener(changePolicyAction);
		packagesViewer.addOpenListener(new PrincipalPackageOpenListener());
		// Registration is static on PackageDetailsDecorator, so changes from any package's
		// decorator reach packageChanged and queue a refresh.
		PackageDetailsDecorator.addPackageChangedListener(this);

		// conditionally switch to the appropriate composite
		refreshTopControl();

		return group;
	}

	/**
	 * Queries the root for active principal packages on each call. An empty set shows the message,
	 * and anything else shows the table. layout(true, true) flushes cached sizes down the tree so
	 * the newly exposed composite is laid out again.
	 */
	private void refreshTopControl() {
		// conditionally show the no principal packages message
		SortedSet<DeliveryPackage> packages = AdminConsoleRoot.getRoot()
				.getPackagesMarkedAsPrincipal(VersionedModelObjectFilter.ACTIVE);

		this.stackLayout.topControl = packages.isEmpty() ? this.messageComposite
				: this.tableComposite;
		this.group.layout(true, true);

	}

	/**
	 * The top control is switched before the new input is set. selectFirst then makes a selection,
	 * which notifies the selection listeners so the actions update their enabled state for the new
	 * data.
	 */
	protected void modelChanged() {
		refreshTopControl();
		packagesViewer.setInput(AdminConsoleRoot.getRoot()
				.getPackagesMarkedAsPrincipal(VersionedModelObjectFilter.ACTIVE));
		// select the first
		selectFirst();
	}

	public TransTableViewer getPackagesViewer() {
		return packagesViewer;
	}

	/**
	 * getElementAt(0) is the first row in the visualization's sort order (title, then id). It is
	 * null for an empty table, and the empty selection then clears the listeners' state.
	 */
	public void selectFirst() {

		Object first = packagesViewer.getElementAt(0);
		// select
		if (first != null)
			packagesViewer.setSelection(new StructuredSelection(first));
		else
			packagesViewer.setSelection(new StructuredSelection());
	}

	public void setSelection(DeliveryPackage dp) {
		packagesViewer.setSelection(new StructuredSelection(dp));
	}

	/**
	 * The node argument is ignored; the section always binds to the root's
	 * PrincipalDeliveryPackages.
	 */
	@Override
	public void setMasterNode(AbstractMasterNode node) {
		setModelObject(AdminConsoleRoot.getRoot()
				.getPrincipalDeliveryPackages());
	}

	/**
	 * refresh(true) also updates the labels of rows already shown, which picks up changed
	 * decorator state. The flag is cleared only after that, so requests that arrive during the
	 * refresh are dropped.
	 */
	private final class RefreshViewerRunnable implements Runnable {
		public void run() {
			packagesViewer.refresh(true);
			refreshing = false;
		}
	}

	/**
	 * Always enabled. It offers the promoted standalone packages, minus JetBrains packages, as
	 * candidates to become principal packages.
	 */
	public class MakePrincipalAction implements ITransAction {

		private final List<IOpenListener> openListeners = new ArrayList<IOpenListener>();
		private boolean enabled = false;
		private ConsoleImmutableModelObjectSection<PrincipalDeliveryPackages> section;

		public MakePrincipalAction(
				ConsoleImmutableModelObjectSection<PrincipalDeliveryPackages> section) {
			this.section = section;
		}

		public Image getImage() {
			return getDashboard().getImages().get(
					TeamDelegationKeys.MIGRATE_TO_PRINCIPAL_ACTION_ICON);
		}

		public String getText() {
			return getDashboard().getConfiguration().get(
					TeamDelegationKeys.MIGRATE_TO_PRINCIPAL_ACTION_TOOLTIP);
		}

		public boolean isEnabled() {
			return true;
		}

		/**
		 * Flow: collect the candidates, warn and stop if there are none, otherwise open
		 * MarkAsPrincipalDialog and schedule a MarkAsPrincipalJob for the chosen package and
		 * policy.
		 */
		public void run(int x, int y) {
			final TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());

			SortedSet<DeliveryPackage> standalones = AdminConsoleRoot
					.getRoot().getStandalonePackages(
							VersionedModelObjectFilter.PROMOTED);
			// Removes entries in place from the set it is given, so the emptiness check below sees
			// the filtered set; a set that held only JetBrains packages leads to the warning.
			filterJetBrainsPackages(standalones);
			if (standalones == null || standalones.isEmpty()) {
				TransMessageDialog.openWarning(brandingProvider,
						group.getShell(),
						"No Standalone Packages Need Migration",
						"There are no standalone packages which need migration at this time.");
				return;
			}

			MarkAsPrincipalDialog dialog = new MarkAsPrincipalDialog(
					getDashboard(), brandingProvider, group.getParent()
							.getShell(), standalones);
			// A job starts only on OK with both a package and a policy chosen; a cancel or a
			// partial choice does nothing.
			if (dialog.open() == Window.OK
					&& dialog.getSelectedPackage() != null
					&& dialog.getSelectedPolicy() != null) {
				new MarkAsPrincipalJob(brandingProvider, group.getParent(), // parent
						dialog.getSelectedPackage(), dialog.getSelectedPolicy(), section)
						.schedule();
			}
		}

		/**
		 * Uses the iterator's own remove, because removing through the set inside a for-each loop
		 * would throw ConcurrentModificationException.
		 */
		private void filterJetBrainsPackages(SortedSet<DeliveryPackage> standalones) {
			if (standalones==null || standalones.isEmpty())
				return;
			for (Iterator<DeliveryPackage> it = standalones.iterator(); it.hasNext();) {
				DeliveryPackage next = it.next();
				if (JetBrainsPackVersionUtil.isJetBrainsPackage(next)) {
					it.remove();
				}
			}			
		}

		public void addOpenListener(IOpenListener openListener) {
			openListeners.add(openListener);
		}

	}

	/**
	 * Turns the selected principal package back into a standalone. It is enabled only when that
	 * principal has no secondary packages.
	 */
	public class MakeStandaloneAction implements ITransSelectionAwareAction {

		private boolean enabled = false;

		public Image getImage() {
			return getDashboard().getImages().get(
					TeamDelegationKeys.MAKE_PRINCIPAL_PACKAGE_STANDALONE_ICON);
		}

		public String getText() {
			return getDashboard().getConfiguration().get(
					TeamDelegationKeys.MAKE_PRINCIPAL_PACKAGE_STANDALONE_TOOLTIP);
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * The selection is read from the viewer rather than passed in. An empty selection or a
		 * non-package element returns without showing a dialog.
		 */
		public void run(int x, int y) {
			IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();
			if (selection.isEmpty()
					|| !(selection.getFirstElement() instanceof DeliveryPackage))
				return;

			final DeliveryPackage dp = (DeliveryPackage) selection
					.getFirstElement();
			if (dp == null)
				return;

			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());

			String confirmTitle = getDashboard().getConfiguration().get(
					TeamDelegationKeys.MAKE_PACKAGE_STANDALONE_DIALOG_TITLE);
			String confirmMessage = getDashboard().getConfiguration().get(
					TeamDelegationKeys.MAKE_PRINCIPAL_PACKAGE_STANDALONE_DIALOG_MESSAGE);
			// MessageFormat fills {0} with the package title; for example, a template "Make {0}
			// standalone?" with title Billing gives "Make Billing standalone?". Single quotes in
			// the configured text act as MessageFormat quoting.
			confirmMessage = MessageFormat.format(confirmMessage, dp
					.getBranding().getTitle());
			if (TransMessageDialog.openConfirm(brandingProvider, getControl()
					.getShell(), confirmTitle, confirmMessage)) {
				// The job gets the PrincipalPackage looked up by the selected package's id, not
				// the DeliveryPackage itself.
				new MarkAsStandaloneJob(
						brandingProvider,
						group.getParent(), // parent
						AdminConsoleRoot.getRoot().getPrincipalPackage(
								dp.getId())).schedule();
			}
		}

		/**
		 * Works from the viewer's current selection instead of the event, and redraws the group
		 * only when the enabled state actually changed.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			boolean oldEnabled = enabled;

			IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();

			if (selection.isEmpty())
				enabled = false;

			enabled = false;
			if (selection.getFirstElement() instanceof DeliveryPackage) {
				// enabled only when there are no secondaries
				DeliveryPackage selected = (DeliveryPackage) selection
						.getFirstElement();
				// Counts secondaries with the ACTIVE_OR_DELETE_PENDING_COMMIT filter: zero
				// secondaries enables the action, and two, even if one is pending delete, disable
				// it.
				enabled = AdminConsoleRoot
						.getRoot()
						.getSecondaryPackagesFor(
								selected.getId(),
								VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)
						.isEmpty();
			}

			if (oldEnabled != enabled) {
				// need to redraw the group for action to get updated
				group.redraw();
			}
		}

	}

	/**
	 * Table of DeliveryPackage rows with one column per PrincipalPackageDetailsColumn constant,
	 * sorted by compare and drawn 26 pixels high.
	 */
	public class PrincipalPackagesVisualization extends
			TraditionalTransTableVisualization<DeliveryPackage, PrincipalPackageDetailsColumn> {

		public PrincipalPackagesVisualization() {
			super("packagelist",
					getDashboard().getBranding(), PrincipalPackageDetailsColumn.class);
		}

		@Override
		protected Image getImage(DeliveryPackage element,
				PrincipalPackageDetailsColumn column) {
			// Only the NAME and STATE columns get 24x24 images, both from the package's decorator;
			// every other column gets none.
			if (column == PrincipalPackageDetailsColumn.NAME) {
				PackageDetailsDecorator decorator = element
						.getDecorator(PackageDetailsDecorator.class, element);
				return decorator.getPackageImage(ImageSize.SIZE_24x24);
			} else if (column == PrincipalPackageDetailsColumn.STATE) {
				PackageDetailsDecorator decorator = element
						.getDecorator(PackageDetailsDecorator.class, element);
				return decorator.getStateImage(getDashboard(),
						ImageSize.SIZE_24x24);
			} else
				return null;
		}

		@Override
		protected String getText(DeliveryPackage element,
				PrincipalPackageDetailsColumn column) {
			switch (column) {
			case NAME:
				PackageDetailsDecorator decorator3 = element
						.getDecorator(PackageDetailsDecorator.class, element);
				return decorator3.getName();
			case BASEDON:
				PackageDetailsDecorator decorator = element
						.getDecorator(PackageDetailsDecorator.class, element);
				return decorator.getBasedOn();
			// The secondary count is recomputed from the root with the ACTIVE filter each time the
			// cell text is requested.
			case SECONDARY_COUNT:
				return String.valueOf(AdminConsoleRoot
						.getRoot()
						.getSecondaryPackagesFor(element.getId(),
								VersionedModelObjectFilter.ACTIVE).size());
			case STATE:
				PackageDetailsDecorator decorator2 = element
						.getDecorator(PackageDetailsDecorator.class, element);
				return decorator2.getStateText();

			// Two lookups: the principal record by package id, then the delegation policy by the
			// id stored on that record, whose title is shown.
			case POLICY:
				PrincipalPackage principal = AdminConsoleRoot.getRoot()
						.getPrincipalPackage(element.getId());
				return AdminConsoleRoot.getRoot()
						.getDelegationPolicy(
								principal.getDelegationPolicy().getId())
						.getTitle();

			default:
				return "";
			}
		}

		/**
		 * Case-insensitive title order with the id as tie-breaker, so "Core" and "core" still get
		 * a stable order decided by their ids.
		 */
		@Override
		protected int compare(DeliveryPackage e1, DeliveryPackage e2) {
			int order = e1.getBranding().getTitle()
					.compareToIgnoreCase(e2.getBranding().getTitle());
			if (order != 0)
				return order;
			return e1.getId().compareTo(e2.getId());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(
				PrincipalPackageDetailsColumn column,
				TransTableViewer viewer) {
			// Weights are relative shares of the table width; weights 3 and 1 would give 75% and
			// 25%.
			return new ColumnWeightData(column.getWeight());
		}

		@Override
		protected String getColumnHeader(PrincipalPackageDetailsColumn column) {
			return column.getName();
		}

		@Override
		protected int getRowHeight() {
			return 26;
		}

		@Override
		protected ITransTableRenderer getRenderer() {
			// The renderer gets the same row height that the visualization reports, so drawing and
			// row sizing agree.
			return new PackagesTableRenderer(getRowHeight());
		}

	}

	/**
	 * Opens ChangeDelegationPolicyDialog for the selected principal and reapplies the principal
	 * marking with the chosen policy.
	 */
	public class ChangePolicyAction implements ITransSelectionAwareAction {

		private boolean enabled = false;
		private ConsoleImmutableModelObjectSection<PrincipalDeliveryPackages> section;

		public ChangePolicyAction(
				ConsoleImmutableModelObjectSection<PrincipalDeliveryPackages> section) {
			this.section = section;
		}

		public Image getImage() {
			return getDashboard().getImages().get(
					TeamDelegationKeys.CHANGE_DELEGATION_POLICY_ACTION_ICON);
		}

		public String getText() {
			return getDashboard()
					.getConfiguration()
					.get(TeamDelegationKeys.CHANGE_DELEGATION_POLICY_ACTION_TOOLTIP);
		}

		/**
		 * Resolves the current policy in two steps, package id to principal to policy id to
		 * policy, so the dialog can start from it.
		 */
		public void run(int x, int y) {
			IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();
			DeliveryPackage dp = (DeliveryPackage) selection.getFirstElement();
			final TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());
			PrincipalPackage principal = AdminConsoleRoot.getRoot()
					.getPrincipalPackage(dp.getId());
			IDValue policyId = principal.getDelegationPolicy();
			DelegationPolicy currentPolicy = AdminConsoleRoot.getRoot()
					.getDelegationPolicy(policyId.getId());

			ChangeDelegationPolicyDialog dialog = new ChangeDelegationPolicyDialog(
					getDashboard(), brandingProvider, group.getParent()
							.getShell(), currentPolicy);

			if (dialog.open() == Window.OK
					&& dialog.getSelectedPolicy() != null) {
				// The in-memory principal takes the new policy id before the job is scheduled, and
				// the job is given the same policy.
				principal.setDelegationPolicy(new IDValue(dialog
						.getSelectedPolicy().getId()));
				new MarkAsPrincipalJob(brandingProvider, group.getParent(), // parent
						dp, dialog.getSelectedPolicy(), section).schedule();
			}

		}

		public boolean isEnabled() {
			return enabled;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			boolean oldEnabled = enabled;

			IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();

			if (selection.isEmpty())
				enabled = false;

			// Enabled whenever the first selected element is a DeliveryPackage; the
			// empty-selection branch above is replaced by this assignment.
			enabled = selection.getFirstElement() instanceof DeliveryPackage;
			if (oldEnabled != enabled) {
				// need to redraw the group for action to get updated
				group.redraw();
			}
		}

	}

	/**
	 * Opening a row navigates the dashboard to the SoftwarePackNode view of that package.
	 */
	private final class PrincipalPackageOpenListener implements IOpenListener {
		public void open(OpenEvent event) {
			IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();
			DeliveryPackage dp = (DeliveryPackage) selection.getFirstElement();
			getDashboard().getNavigationManager().selectAndReveal(
					SoftwarePackNode.class, dp);
		}
	}

	/**
	 * Enables make-standalone when the selected principal has no ACTIVE secondaries. An empty
	 * selection returns without redrawing; every other case redraws the group.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) packagesViewer
				.getSelection();

		if (selection.isEmpty())
			return;
		if (selection.getFirstElement() instanceof DeliveryPackage) {
			DeliveryPackage principal = (DeliveryPackage) selection
					.getFirstElement();
			// check if there are any secondaries attached
			SortedSet<DeliveryPackage> children = AdminConsoleRoot.getRoot()
					.getSecondaryPackagesFor(principal.getId(),
							VersionedModelObjectFilter.ACTIVE);
			if (children.isEmpty()) {
				makeStandaloneAction.setEnabled(true);
			} else {
				makeStandaloneAction.setEnabled(false);
			}
		}
		group.redraw();
	}

	// IInboundModelObjectsListener
	public void receivedInboundModelChanges(Set<ModelObject> added,
			Set<ModelObject> changed) {
		// Only the changed set is checked, and added objects are ignored. One PackagePromotion is
		// enough, and the break posts a single reload even when several promotions changed.
		if (changed == null || changed.isEmpty())
			return;

		// refresh the page if any package promotion changed
		for (ModelObject mo : changed) {
			if (mo instanceof PackagePromotion) {
				setInputAndRefresh();
				break;
			}
		}

	}

	/**
	 * Posts to the UI thread, so it can be called from any thread. The runnable returns if the
	 * controls have not been built yet, reloads the active principals, reapplies the viewer's
	 * selection, and then queues a label refresh.
	 */
	private void setInputAndRefresh() {
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				if (packagesViewer == null)
					return;
				packagesViewer.setInput(AdminConsoleRoot.getRoot()
						.getPackagesMarkedAsPrincipal(VersionedModelObjectFilter.ACTIVE));
				// restore the selection
				IStructuredSelection selection = (IStructuredSelection) packagesViewer
						.getSelection();
				if (selection != null)
					packagesViewer.setSelection(selection);
				// do a scheduled refresh
				scheduleRefresh();
			}
		});

	}

	/**
	 * Called back when a delivery package is created; the whole input is reloaded rather than one
	 * row being inserted.
	 */
	public void packageCreated(DeliveryPackage packageObject) {
		setInputAndRefresh();
	}
}

/*
 * Builds a grouped panel that lists the delivery packages of one software pack or pack family in a
 * table. Its header holds add, remove, duplicate, filter-toggle and help actions, and a hidden
 * filter area offers name text, package state and delivery group criteria. The section registers
 * with the model root, the data service and the package decorator registry, and relevant package,
 * promotion, metrics or principal-list events lead to one coalesced asynchronous table refresh.
 * All of these registrations are undone when the group widget is disposed. Filtering goes through
 * one background job that posts back to the UI thread, installs a single shared search filter on
 * the viewer and refreshes it. The table stays empty until setSoftwarePack or
 * setSoftwarePackFamily supplies its input.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot.VersionedModelObjectFilter;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransButton;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSearchText;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AddPackagePackageItem;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.IPackageChangedListener;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator.PackageState;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.SearchViewFilter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Implements four listener interfaces, but only some callbacks do work: new packages, inbound
 * changes that touch relevant objects, changed packages of the shown pack or family, and inbound
 * principal-package lists. The other versioned-model callbacks are empty.
 */
public class PackagesSection extends SoftwarePackSection
		implements
			IVersionedModelObjectListener<VersionedModelObject>,
			IInboundModelObjectsListener,
			IPackageChangedListener,
			IImmutableModelObjectListener<ImmutableModelObject> {
	/**
	 * Rows are DeliveryPackage objects. The input is the current pack or family, set by the
	 * setters below. The viewer carries the selection-aware actions and the shared search filter.
	 */
	private TransTableViewer packagesViewer;
	private TransGroup group;
	private IAdminDashboard dashboard;
	private AddAction addAction;
	private RemoveAction removeAction;
	private DuplicateAction duplicateAction;
	/**
	 * Kept so that event handling can tell which packages belong to this section and so the
	 * dispose listener can unregister from them. Each setter stores only its own field and leaves
	 * the other unchanged.
	 */
	private SoftwarePack softwarePack;
	private SoftwarePackFamily softwarePackFamily;
	/**
	 * Set when a refresh runnable is queued and cleared when it runs, so a burst of events queues
	 * at most one runnable. It is volatile so a write from a listener thread is visible to the UI
	 * thread when the two differ.
	 */
	private volatile boolean refreshing;
	/**
	 * State icons at 22 pixels, fetched once in the constructor from the dashboard image registry.
	 * They are package-private, so other code in this package can read them.
	 */
	Image liveImage;
	Image promotableImage;
	Image committableImage;
	Image buildableImage;
	
	/**
	 * Posts the combo reload to the group's display thread and returns at once without waiting for
	 * it. It is skipped once the group is disposed, because a disposed widget can no longer supply
	 * its display.
	 */
	public void updateGroupsComboOnUi() {
		if (!group.isDisposed()) {
			group.getDisplay().asyncExec(new UpdateGroupsComboRunnable());
		}
	}
	
	/**
	 * Builds the widgets in grid order, then wires listeners and registers with the model sources.
	 * The filter job needs packagesViewer and nameFilterText to exist before it is created. When
	 * extended is true, the state area gets four checkboxes in four columns; otherwise it has two
	 * in two columns.
	 */
	public PackagesSection(Composite parent, ITransBrandingProvider branding,
			IAdminDashboard dashboard, boolean extended) {
		// The dashboard has to be set first. The images and configuration read below depend on it,
		// and so does the PackagesVisualization constructor, which calls getDashboard.
		setDashboard(dashboard);
		liveImage = dashboard.getImages().get(
				DashboardKeys.LIVE_IMAGE_22);
		promotableImage = dashboard.getImages().get(
				DashboardKeys.TODO_OUTGOING_PROMOTABLE_IMAGE_22);
		committableImage = dashboard.getImages().get(
				DashboardKeys.TODO_OUTGOING_COMMITABLE_IMAGE_22);
		buildableImage = dashboard.getImages().get(
				DashboardKeys.TODO_OUTGOING_BUILDABLE_IMAGE_22);
		group = new TransGroup("packagesgroup", branding, parent);
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout()); 
		layout.verticalSpacing = 2;

		group.setLayout(layout);
		// The group spans two columns of the parent grid. Vertical grab is off, so the 260-pixel
		// height hint sets its height.
		group.setLayoutData(GridLayoutUtil.toGroupData(new GridData(
				GridData.FILL, GridData.FILL, false, false, 2, 1)));
		((GridData)group.getLayoutData()).heightHint = 260;
		group.setText(dashboard.getConfiguration().get(
				SoftwarePackDetailsKeys.SOFTWARE_PACK_DETAILS_PACKAGES));

		// The actions are kept in fields for two reasons: addOpenListener later hands listeners to
		// the add action, and remove and duplicate are attached to the viewer as selection
		// listeners below.
		addAction = new AddAction();
		group.addAction(addAction);
		removeAction = new RemoveAction();
		group.addAction(removeAction);
		duplicateAction = new DuplicateAction();
		group.addAction(duplicateAction);
		group.addAction(new TransSeparator());
		group.addAction(new ToogleShowFilterAction());
		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(dashboard, getHelpLink()));
		
		// filter controls, hidden until toggled
		filterComposite = new TransComposite("filtercomposite", branding, group);
		filterGridData = new GridData(GridData.FILL,
				GridData.FILL, true, false, 2, 1);
		filterGridData.horizontalIndent = 4;
		// Setting exclude together with setVisible(false) keeps the hidden composite from taking
		// any space in the group's grid. ToogleShowFilterAction flips both.
		filterGridData.exclude = true;
		filterComposite.setLayoutData(filterGridData);		
		
		// Three columns per row: a label, the control for that criterion, and the reset column at
		// the right.
		GridLayout filterLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(3, false));
		filterLayout.verticalSpacing = 4;
		filterComposite.setLayout(filterLayout);
		filterComposite.setVisible(false);
		
		TransHeaderWithActions filtersHeader = new TransHeaderWithActions("resetheader", branding, filterComposite, false);
		filtersHeader.setBackgroundContributor(group);
		filtersHeader.setLayoutData(new GridData(
				GridData.FILL, GridData.FILL, true, false, 3, 1));
		filtersHeader.setText("Filter packages by state or text:");
		
		// name filter
		TransLabel nameLabel = new TransLabel(branding, filterComposite);
		nameLabel.setBackgroundContributor(group);
		GridData gridData = new GridData(SWT.LEFT, GridData.CENTER, false, false);
		gridData.horizontalIndent = 20;
		nameLabel.setLayoutData(gridData);		
		nameLabel.setText("If name matches:");
		
		nameFilterText = new TransSearchText("namefilter", branding, filterComposite, "Filter packages");
		nameFilterText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		TransComposite filterResetComposite = new TransComposite("resetcomposite", branding, filterComposite);
		// A vertical span of 3 places the reset button beside the name, state and group rows.
		GridData resetCompositeLayoutData = new GridData(GridData.FILL, GridData.FILL, false, true, 1, 3);
		filterResetComposite.setLayoutData(resetCompositeLayoutData);
		GridLayout resetCompositeLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		resetCompositeLayout.verticalSpacing = 0;
		filterResetComposite.setLayout(resetCompositeLayout);			
		
		Image filterReset = dashboard.getImages().get(PackageDetailsKeys.PACKAGE_FILTER_RESET_IMAGE36);
		TransButton filterResetButton = new TransButton("resetbutton", branding, filterResetComposite);
		filterResetButton.setImage(filterReset);
		filterResetButton.setText("reset");
		gridData = new GridData(GridData.CENTER, SWT.BOTTOM, false, false);
		gridData.verticalIndent = 10;
		filterResetButton.setLayoutData(gridData);
		filterResetButton.pack();
		filterResetButton.addSelectionListener(new ResetButtonSelectionListener());
		
		TransLabel buttonLabel = new TransLabel(branding, filterResetComposite);
		buttonLabel.setLayoutData(new GridData(GridData.CENTER, SWT.TOP, true,
				false));
		buttonLabel.setText("reset");
		
		//state checkboxes
		TransLabel stateLabel = new TransLabel(branding, filterComposite);
		stateLabel.setBackgroundContributor(group);
		gridData = new GridData(SWT.LEFT, GridData.CENTER, false, false);
		gridData.horizontalIndent = 20;
		
		stateLabel.setLayoutData(gridData);		
		stateLabel.setText("If state matches:");
		
		// inner composite
		TransComposite filtersContainer = new TransComposite("statescomposite", branding, filterComposite);		
		GridData filtersContainerData = new GridData(GridData.FILL, GridData.FILL, true,	false);
		filtersContainer.setLayoutData(filtersContainerData);
		GridLayout filtersContainerLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(extended ? 4 : 2, true));
		// inner grid layout with 4 columns when extended, otherwise 2
		filtersContainer.setLayout(filtersContainerLayout);
		
		
		modifiedCheckbox = new TransCheckbox("modifiedcheck", branding, filtersContainer);			
		modifiedCheckbox.setBackgroundContributor(group);
		modifiedCheckbox.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		modifiedCheckbox.setText("Modified Locally");
		// One listener instance is shared by every state checkbox, because each one only
		// reschedules the filter job. The checkbox values are read later by matchesState.
		final StateChangedListener state_listener = new StateChangedListener();
		modifiedCheckbox.addSelectionListener(state_listener);
		
		promoteCheckbox = new TransCheckbox("promotecheck", branding, filtersContainer);			
		promoteCheckbox.setBackgroundContributor(group);
		promoteCheckbox.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		promoteCheckbox.setText("Needs Promote");
		promoteCheckbox.addSelectionListener(state_listener);
		
		// buildCheckbox and snapshotCheckbox stay null when extended is false. This is why the
		// reset and state-matching code null-check them.
		if (extended) {
			buildCheckbox = new TransCheckbox("buildcheck", branding, filtersContainer);			
			buildCheckbox.setBackgroundContributor(group);
			buildCheckbox.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
			buildCheckbox.setText("Needs Build");
			buildCheckbox.addSelectionListener(state_listener);
		}
		
		if (extended) {
			snapshotCheckbox = new TransCheckbox("snaptshotcheck", branding, filtersContainer);
			snapshotCheckbox.setBackgroundContributor(group);
			snapshotCheckbox.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
			snapshotCheckbox.setText("Has Snapshots");
			snapshotCheckbox.addSelectionListener(state_listener);
		}
					
		// group filter
		TransLabel groupLabel = new TransLabel(branding, filterComposite);
		groupLabel.setBackgroundContributor(group);
		gridData = new GridData(SWT.LEFT, GridData.CENTER, false, false);
		gridData.horizontalIndent = 20;
		groupLabel.setLayoutData(gridData);		
		groupLabel.setText("If in group:");		
		
		// Read-only drop-down of the active delivery groups plus one AnyGroupItem entry. The
		// filter treats an empty selection the same as that entry.
		groupsCombo = new ComboViewer(filterComposite, SWT.DROP_DOWN
				| SWT.READ_ONLY | SWT.BORDER);
		GridData comboLayoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
		groupsCombo.getCombo().setLayoutData(comboLayoutData);
		groupsCombo
				.setContentProvider(new GroupsContentProvider());
		groupsCombo.setSorter(new GroupsSorter());
		// A fresh Object as input makes the viewer fetch its elements again. GroupsContentProvider
		// ignores the input value itself.
		groupsCombo.setInput(new Object());
		groupsCombo.setLabelProvider(new GroupsLabelProvider());
		groupsCombo.addSelectionChangedListener(new GroupsSelectionChanged());
		// A separate listener, so group changes reload only the combo and not the package table.
		// The dispose listener removes it.
		final DeliveryGroupsListener groupsListener = new DeliveryGroupsListener();
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(
				groupsListener);
		TransCompatibility.setupControl(groupsCombo.getCombo());
		
		// packages
		packagesViewer = createPackagesVisualization().createViewer(group);
		packagesViewer.getControl().setLayoutData(
				new GridData(
						GridData.FILL, GridData.FILL, true, true));
		packagesViewer.getTable().setBackgroundContributor(group);
		packagesViewer.setContentProvider(new PackagesContentProvider());

		// A null input leaves the table empty until a pack or family is set.
		packagesViewer.setInput(null);

		packagesViewer.addSelectionChangedListener(removeAction);
		packagesViewer.addSelectionChangedListener(duplicateAction);

		// These registrations feed scheduleRefresh. Each one is removed again in the dispose
		// listener below.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
		PackageDetailsDecorator.addPackageChangedListener(this);
		
		AdminConsoleRoot.getRoot().addImmutableModelObjectListener(this);
		// Removes every listener added in this constructor, plus the listener on the current pack
		// and family. After disposal, model sources no longer call into this section.
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(groupsListener);
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(PackagesSection.this);
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(PackagesSection.this);
				PackageDetailsDecorator.removePackageChangedListener(PackagesSection.this);
				AdminConsoleRoot.getRoot().removeImmutableModelObjectListener(PackagesSection.this);
				if (softwarePack != null)
					softwarePack.removeVersionedModelObjectListener(PackagesSection.this);
				if (softwarePackFamily != null)
					softwarePackFamily.removeVersionedModelObjectListener(PackagesSection.this);
			}
		});
		
		// The job binds to the viewer, so it is created after it. Text modifications debounce it,
		// and Enter applies it at once.
		this.packagesFilterJob = new PackagesFilterJob(packagesViewer);		
		nameFilterText.addModifyListener(new FilterModifyListener());
		nameFilterText.addKeyListener(new FilteryKeyAdapter());		
		
		
	}	
	
	/**
	 * Subclasses may override this to point the help action elsewhere. It is called from this
	 * constructor, so an override runs before the subclass's own fields are initialised.
	 */
	protected AdminHelpLink getHelpLink() {
		return AdminHelpLink.software_details_packages;
	}

	/**
	 * Called from the constructor, so an override cannot rely on fields that its own subclass
	 * initialises.
	 */
	protected TraditionalTransTableVisualization<DeliveryPackage, ?> createPackagesVisualization() {
		return new PackagesVisualization();
	}

	/**
	 * Sets the table input first, so rows come from the new pack, then listens to that pack for
	 * versioned model events. A null pack empties the table and clears the field.
	 */
	@Override
	protected void setSoftwarePack(SoftwarePack pack) {
		packagesViewer.setInput(pack);
		if (pack != null)
			pack.addVersionedModelObjectListener(this);
		this.softwarePack = pack;
	}

	/**
	 * Mirrors setSoftwarePack: switches the table to the family and listens to it. A null family
	 * empties the table.
	 */
	@Override
	protected void setSoftwarePackFamily(SoftwarePackFamily family) {
		packagesViewer.setInput(family);
		if (family != null)
			family.addVersionedModelObjectListener(this);
		this.softwarePackFamily = family;
	}

	public Control getControl() {
		return group;
	}

	/**
	 * The listener receives both open events from the table and the synthetic open events sent by
	 * the add action. The null check guards a call made before the action exists.
	 */
	public void addOpenListener(IOpenListener listener) {
		packagesViewer.addOpenListener(listener);
		if (addAction != null)
			addAction.addOpenListener(listener);
	}

	/**
	 * Turns each DeliveryPackage row into cells for the PackageDetailsColumn values. Name,
	 * based-on and state come from the package's PackageDetailsDecorator; the delegation kind and
	 * usage are computed here.
	 */
	public class PackagesVisualization
			extends
			TraditionalTransTableVisualization<DeliveryPackage, PackageDetailsColumn> {
		public PackagesVisualization() {
			super("packagelist", getDashboard().getBranding(),
					PackageDetailsColumn.class);
		}

		@Override
		protected Image getImage(DeliveryPackage pack, PackageDetailsColumn column) {
			if (column == PackageDetailsColumn.NAME)
				return pack.getDecorator(
						PackageDetailsDecorator.class, pack)
						.getPackageImage(ImageSize.SIZE_24x24);
			else if (column == PackageDetailsColumn.STATE)
				return pack.getDecorator(
						PackageDetailsDecorator.class, pack)
						.getStateImage(getDashboard(), ImageSize.SIZE_24x24); 
			return null;
		}

		@Override
		protected String getText(DeliveryPackage pack, PackageDetailsColumn column) {
			switch (column) {
				case NAME : {
					return pack.getDecorator(
							PackageDetailsDecorator.class, pack).getName();
				}
				case BASEDON : {
					return pack.getDecorator(
							PackageDetailsDecorator.class, pack).getBasedOn();
				}
				case STATE : {
					return pack.getDecorator(
							PackageDetailsDecorator.class, pack)
							.getStateText();
				}
				case DELEGATION : {
					return calculateKind(pack);
				}
				case USAGE : {
					return calculateUsage(pack);
				}
			}
			// Returned for any column the switch does not cover.
			return "";
		}

		/**
		 * Secondary is tested first, so a package flagged as secondary reads Secondary even if the
		 * root also reports it as principal. A package that is neither reads Standalone.
		 */
		private String calculateKind(DeliveryPackage pack) {
			if (pack.isSecondaryPackage())
				return "Secondary";
			else if (AdminConsoleRoot.getRoot().isPrincipalPackage(pack.getId()))
				return "Principal";
			else
				return "Standalone";
		}

		/**
		 * The cases are checked in order. Missing history, a missing latest commit, or a latest
		 * version of 0.0.0 gives Not yet live. No metrics entity gives Never used. A missing or
		 * zero USAGE count falls back to INSTALL_ALLTIME, giving None recently when that count is
		 * nonzero and Never used otherwise. Otherwise the USAGE count is shown: 1 gives "1
		 * system", 5 gives "5 systems".
		 */
		private String calculateUsage(DeliveryPackage pack) {
			History history = DeliveryDataService.getInstance()
					.getVersionHistoryFor(pack);
			if (history == null || history.getLatestCommit() == null
					|| history.getLatestCommit().getVersion().equals("0.0.0"))
				return "Not yet live";
			GlobalMetricsEntity entity = AdminConsoleRoot.getRoot().getMetrics(
					GlobalMetricsEntityType.PACKAGE, pack.getId());
			if (entity == null)
				return "Never used";
			GlobalMetricsEntityValue value = entity
					.getValue(GlobalMetricsEntityValueType.USAGE);
			if (value == null || value.getCount() == 0) {
				value = entity
						.getValue(GlobalMetricsEntityValueType.INSTALL_ALLTIME);
				if (value != null && value.getCount() != 0)
					return "None recently";
				else
					return "Never used";
			}
			int count = value.getCount();

			return count == 1 ? new StringBuilder().append(count)
					.append(" system").toString() : new StringBuilder()
					.append(count).append(" systems").toString();
		}

		/**
		 * Rows are ordered by title ignoring case, then by id, so equal titles still get a fixed
		 * order. For example, "Alpha" and "alpha" tie on title and the smaller id comes first.
		 */
		@Override
		protected int compare(DeliveryPackage pack1, DeliveryPackage pack2) {
			final int c1 = pack1.getBranding().getTitle()
					.compareToIgnoreCase(pack2.getBranding().getTitle());
			if (c1 != 0)
				return c1;
			return pack1.getId().compareTo(pack2.getId());
		}

		/**
		 * A column's weight sets its share of the table width. A column of weight 2 gets twice the
		 * width of one with weight 1.
		 */
		@Override
		protected ColumnLayoutData getColumnLayoutData(
				PackageDetailsColumn column, TransTableViewer viewer) {
			return new ColumnWeightData(column.getWeight());
		}

		@Override
		protected String getColumnHeader(PackageDetailsColumn column) {
			return column.getName();
		}

		/**
		 * 26 pixels leaves room for the 24x24 images. The renderer below is built with this same
		 * height.
		 */
		@Override
		protected int getRowHeight() {
			return 26;
		}

		@Override
		protected ITransTableRenderer getRenderer() {
			return new PackagesTableRenderer(getRowHeight());
		}
	}

	/**
	 * Updates to existing objects are ignored here. Table refreshes come from the other callbacks.
	 */
	public void modelUpdated(VersionedModelObject item,
			ModelObject... relatedObjects) {
	}

	/**
	 * Any new DeliveryPackage triggers a refresh, even one that belongs to another pack. The
	 * refresh then rebuilds the rows from the current input.
	 */
	public void modelAdded(VersionedModelObject item) {
		if (item instanceof DeliveryPackage) {
			scheduleRefresh();
		}
	}

	public void modelCommitted(VersionedModelObject item) {
	}

	public void modelPromoted(VersionedModelObject item) {
	}

	public void modelReceivedInboundChanges(VersionedModelObject item) {
	}

	/**
	 * Always enabled, and adds nothing by itself. It clears the table selection and sends the
	 * registered open listeners an open event whose selection holds one AddPackagePackageItem. The
	 * listeners decide what opening that item does.
	 */
	public class AddAction implements ITransAction {
		/**
		 * One marker item per action instance, reused for every open event it sends.
		 */
		private final AddPackagePackageItem PACKAGE_ITEM = new AddPackagePackageItem();
		private final List<IOpenListener> openListeners = new ArrayList<IOpenListener>();

		public Image getImage() {
			return getDashboard().getImages().get(
					AdminConsoleKeys.COMMON_ADD_16);
		}

		public String getText() {
			return getDashboard().getConfiguration().get(
					SoftwarePackDetailsKeys.SOFTWARE_PACK_PACKAGES_ADD_TOOLTIP);
		}

		public boolean isEnabled() {
			return true;
		}

		public void run(int eventType, int modifiers) {
			// Setting an empty selection notifies the viewer's selection listeners, which disables
			// remove and duplicate.
			packagesViewer.setSelection(StructuredSelection.EMPTY);
			// fake an open event to the listeners
			OpenEvent pevent = new OpenEvent(packagesViewer,
					new StructuredSelection(PACKAGE_ITEM));
			for (IOpenListener listener : openListeners) {
				listener.open(pevent);
			}
		}

		public void addOpenListener(IOpenListener listener) {
			openListeners.add(listener);
		}
	}

	/**
	 * Enabled only when the first selected element is a package. A principal package additionally
	 * must have no secondary packages that are active or pending deletion.
	 */
	public class RemoveAction implements ITransSelectionAwareAction {
		private boolean enabled = false;

		public Image getImage() {
			return getDashboard().getImages().get(
					AdminConsoleKeys.COMMON_REMOVE_16);
		}

		public String getText() {
			return getDashboard().getConfiguration().get(
					SoftwarePackDetailsKeys.SOFTWARE_PACK_PACKAGES_REMOVE_TOOLTIP);
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Asks for one confirmation. A second confirmation follows when any promotion of the
		 * package holds a snapshot. Cancelling either dialog returns and leaves the package
		 * untouched.
		 */
		public void run(int eventType, int modifiers) {
			final IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();
			if (selection.isEmpty()
					|| !(selection.getFirstElement() instanceof DeliveryPackage))
				return;
			final DeliveryPackage packToRemove = (DeliveryPackage) selection
					.getFirstElement();
			final ITransBrandingProvider branding = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());
			final String title = getDashboard().getConfiguration().get(
					SoftwarePackDetailsKeys.SOFTWARE_PACK_PACKAGES_REMOVE_TITLE);
			// The configured text is a MessageFormat pattern; {0} receives the package title.
			final String message = MessageFormat.format(
					getDashboard().getConfiguration().get(
							SoftwarePackDetailsKeys.SOFTWARE_PACK_PACKAGES_REMOVE_MESSAGE),
					new Object[] { packToRemove.getBranding().getTitle() });
			if (TransMessageDialog.openConfirm(branding, getControl()
					.getShell(), title, message)) {
				boolean needSnapshotRemovalConfirmation = false;
				// A single promotion with a snapshot is enough to require the second dialog.
				SortedSet<PackagePromotion> promotions = AdminConsoleRoot.getRoot().getPackagePromotions(packToRemove);
				for (PackagePromotion promo : promotions) {
					if (promo.getSnapshot() != null) {
						needSnapshotRemovalConfirmation = true;
					}
				}
				String snapshotRemovalTitle = "Package Has Snapshots";
				String snapshotRemovalMessage = "Package "
						+ packToRemove.getBranding().getTitle()
						+ " has snapshots archived for history package "
						+ "reproducibility. Removing the package will cause "
						+ "all snapshots for the package to also be removed "
						+ "from the server.\n\nAre you sure you want to continue with "
						+ "the removal of this package?";
				if (needSnapshotRemovalConfirmation) {
					if (!TransMessageDialog.openConfirm(branding, getControl().getShell(), snapshotRemovalTitle, snapshotRemovalMessage))
						return;
				}
				
				// Removal sets the deleted flag and persists it. The refresh then rebuilds the
				// rows from the current input.
				packToRemove.setDeleted(true);
				packToRemove.persist(packToRemove);
				packagesViewer.refresh();
			}
		}

		/**
		 * Computes the enabled state from the viewer's current selection rather than from the
		 * event. The header is redrawn only when that state changes, so repeated events with the
		 * same result do nothing.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			final boolean oldEnabled = enabled;

			boolean newEnabled;
			final IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();
			if (selection.isEmpty()) {
				newEnabled = false;
			}
			if (!(selection.getFirstElement() instanceof DeliveryPackage))
				newEnabled = false;
			else {
				DeliveryPackage deliveryPackage = (DeliveryPackage)selection.getFirstElement();
				// A principal package is removable only when getSecondaryPackagesFor returns an
				// empty set. For example, a principal with one active secondary keeps the action
				// disabled.
				if (AdminConsoleRoot.getRoot().isPrincipalPackage(deliveryPackage.getId()))
					newEnabled = AdminConsoleRoot.getRoot().getSecondaryPackagesFor(deliveryPackage.getId(), VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).isEmpty();
				else
					newEnabled = true;
			}

			if (oldEnabled == newEnabled)
				return;

			enabled = newEnabled;
			// Repaints the header so its action icon reflects the new enabled state.
			group.redraw();
		}
	}

	/**
	 * Enabled whenever the first selected element is a package. It asks DuplicatePackageDialog for
	 * a title and short title, generates a new package id, and has the root create the copy.
	 */
	public class DuplicateAction implements ITransSelectionAwareAction {
		private boolean enabled = false;

		public Image getImage() {
			return getDashboard().getImages().get(
					AdminConsoleKeys.COMMON_DUPLICATE_MODEL);
		}

		public String getText() {
			return getDashboard().getConfiguration().get(
					SoftwarePackDetailsKeys.SOFTWARE_PACK_DUPLICATE_ACTION_MESSAGE);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void run(int eventType, int modifiers) {
			final IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();
			if (selection.isEmpty()
					|| !(selection.getFirstElement() instanceof DeliveryPackage))
				return;
			final DeliveryPackage packToDuplicate = (DeliveryPackage) selection
					.getFirstElement();
			final DuplicatePackageDialog dialog = new DuplicatePackageDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), dashboard, packToDuplicate);
			if (dialog.open() == Window.OK) {
				String title = dialog.getTitle();
				String shortTitle = dialog.getShortTitle();
				boolean calculateShortTitle = dialog.isCalculateShortTitle();
				// The id is generated here and passed to the root, which uses it for the copy.
				String id = GenerateID.generateDeliveryPackageID();
				// A non-null result is an error text. It is shown using a pattern that gets the
				// source title as {0} and the error as {1}. A null result means success, and
				// nothing more happens here.
				String error = AdminConsoleRoot.getRoot().duplicatePackage(packToDuplicate, title, shortTitle, calculateShortTitle, id);
				if (error != null) {
					TransMessageDialog.openError(new TransDialogBrandingProvider(getDashboard()), 
							group.getShell(), 
							getDashboard().getConfiguration()
									.get(AdminConsoleKeys.COMMON_DUPLICATE_ERROR_TITLE),
							MessageFormat.format(
									getDashboard().getConfiguration()
											.get(AdminConsoleKeys.COMMON_DUPLICATE_ERROR_MESSAGE),
									new Object[] { packToDuplicate.getBranding().getTitle(), error }));
				}
			}
		}

		/**
		 * Same change-only update as in RemoveAction, but any selected package enables the action,
		 * principal or not.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			final boolean oldEnabled = enabled;

			boolean newEnabled;
			final IStructuredSelection selection = (IStructuredSelection) packagesViewer
					.getSelection();
			if (selection.isEmpty()) {
				newEnabled = false;
			}
			if (!(selection.getFirstElement() instanceof DeliveryPackage))
				newEnabled = false;
			else {
				newEnabled = true;
			}

			if (oldEnabled == newEnabled)
				return;

			enabled = newEnabled;
			group.redraw();
		}
	}

	/**
	 * Coalesces refresh requests. The first call sets refreshing and queues one
	 * RefreshViewerRunnable on the default display; later calls return until that runnable runs
	 * and clears the flag. For example, ten events that arrive before the UI thread runs lead to a
	 * single table refresh.
	 */
	public void scheduleRefresh() {
		if (refreshing)
			return;
		refreshing = true;
		Display display = Display.getDefault();
		display.asyncExec(new RefreshViewerRunnable());
	}

	/**
	 * The added set is scanned only when the updated set holds nothing of interest. In that case,
	 * decorators of packages in the added set are not refreshed by this call.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> updatedObjects,
			Set<ModelObject> addedObjects) {
		if (containsInterestingObject(updatedObjects)
				|| containsInterestingObject(addedObjects)) {
			scheduleRefresh();
		}
	}

	/**
	 * Scans every object without stopping early. For each package of the shown pack, it also
	 * refreshes that package's decorator values as a side effect. Any GlobalMetrics counts as
	 * interesting, because the usage column reads metrics.
	 */
	private boolean containsInterestingObject(Set<ModelObject> modifiedObjects) {
		boolean interestingFound = false;

		for (ModelObject object : modifiedObjects) {
			if (object instanceof GlobalMetrics) {
				interestingFound = true;
			}
			// A promotion is replaced by its active package when one exists, so the package checks
			// below apply to it. A promotion with no active package is ignored.
			if (object instanceof PackagePromotion) {
				PackagePromotion promotion = (PackagePromotion) object;
				DeliveryPackage pack = AdminConsoleRoot.getRoot()
						.getPackageByID(promotion.getPackageID(),
								VersionedModelObjectFilter.ACTIVE);
				if (pack != null) {
					object = pack;
				}
			}
			if (object instanceof DeliveryPackage) {
				if (softwarePack != null) {
					DeliveryPackage pack = (DeliveryPackage) object;
					// For a single pack, a package matches when the id of its primary pack equals
					// the shown pack's id.
					if (AdvancedTeamDelegationHelper
							.getPrimaryPack(pack)
							.getId()
							.equals(softwarePack.getId())) {
						PackageDetailsDecorator decorator = pack
								.getDecorator(PackageDetailsDecorator.class,
										this);
						decorator.refreshValues();
						interestingFound = true;
					}
				}
				// For a family, a package matches when the family's packs contain the package's
				// primary pack reference. No decorator refresh is done in this case.
				if (softwarePackFamily != null) {
					DeliveryPackage pack = (DeliveryPackage) object;
					if (softwarePackFamily
							.getPacks()
							.contains(
									AdvancedTeamDelegationHelper
											.getPrimaryPackReference(pack))) {
						interestingFound = true;
					}
				}
			}
		}

		return interestingFound;
	}

	/**
	 * The flag is cleared before refreshing, so an event that arrives during the refresh can queue
	 * another pass. refresh(true) also updates the labels of rows that already exist.
	 */
	private final class RefreshViewerRunnable implements Runnable {
		public void run() {
			refreshing = false;
			packagesViewer.refresh(true);
		}
	}

	/**
	 * Ignored while no pack or family is shown, or when the decorator has no package. A package
	 * whose primary pack id equals the shown pack's id refreshes the table. Otherwise the
	 * package's primary pack reference is looked up in the family's packs.
	 */
	public void packageChanged(PackageDetailsDecorator decorator) {
		if (softwarePack == null && softwarePackFamily == null)
			return;
		if (decorator == null || decorator.getDeliveryPackage() == null)
			return;
		if (softwarePack != null
				&& softwarePack
						.getId()
						.equals(AdvancedTeamDelegationHelper
								.getPrimaryPack(decorator.getDeliveryPackage())
								.getId())) {
			scheduleRefresh();
		} else {
			SoftwarePack ref = AdvancedTeamDelegationHelper
					.getPrimaryPackReference(decorator.getDeliveryPackage());
			if (ref != null && softwarePackFamily != null
					&& softwarePackFamily.getPacks() != null
					&& softwarePackFamily.getPacks().contains(ref))
				scheduleRefresh();
		}

	}

	public void setDashboard(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	public IAdminDashboard getDashboard() {
		return dashboard;
	}
	
	/** filtering **/
	
	private GridData filterGridData;
	private TransComposite filterComposite;
	
	private ComboViewer groupsCombo;
	private TransSearchText nameFilterText;
	private PackagesFilterJob packagesFilterJob;
	private TransCheckbox modifiedCheckbox;
	private TransCheckbox promoteCheckbox;
	private TransCheckbox buildCheckbox;
	private TransCheckbox snapshotCheckbox;
	
	/**
	 * Marker entry in the combo that means no group restriction. Its label is empty, it sorts
	 * first, and groupMatches treats it like an empty selection.
	 */
	private class AnyGroupItem {		
	}
	
	private class GroupsLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof DeliveryGroup) {
				DeliveryGroup dg = (DeliveryGroup) element; 
				return dg.getName();
			} else {
				return "";
			}
		}
	}
	
	private class GroupsContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Ignores the input and rebuilds the list from the active groups on every fetch, adding
		 * one new AnyGroupItem each time. GroupsSorter, not this order, decides how the entries
		 * are displayed.
		 */
		public Object[] getElements(Object inputElement) {
			SortedSet<DeliveryGroup> groups = AdminConsoleRoot.getRoot().getDeliveryGroups(VersionedModelObjectFilter.ACTIVE);
			List<Object> all = new ArrayList<Object>();
			all.addAll(groups);
			all.add(new AnyGroupItem());
			return all.toArray();
		}		
	}
	
	private class GroupsSorter extends ViewerSorter {
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof AnyGroupItem)
				return -1;
			if (e2 instanceof AnyGroupItem)
				return 1;
			DeliveryGroup dg1 = (DeliveryGroup) e1;
			DeliveryGroup dg2 = (DeliveryGroup) e2;
			return dg1.getName().compareToIgnoreCase(dg2.getName());
		}
	}	
	
	/**
	 * Serves only as a scheduler. Its run does no filtering itself but posts applyFilter to the UI
	 * thread, because SWT widgets and viewers may only be touched there. The UI listeners set
	 * fromText and disabled just before cancel and schedule.
	 */
	private final class PackagesFilterJob extends Job {
		private static final String MESSAGE = "packagesfilterjob";
		private final TransTableViewer viewer;
		private final PackagesSearchFilter filter = new PackagesSearchFilter();
		/**
		 * True when the pending run came from the name text. This enables the unchanged-text
		 * shortcut in applyFilter.
		 */
		private boolean fromText;
		/**
		 * Null at first, so the first text-triggered run always proceeds.
		 */
		private String lastText = null;
		/**
		 * Starts true, so the filter passes everything until the toggle action shows the controls.
		 * It is copied into the filter whenever applyFilter installs it.
		 */
		private boolean disabled = true;

		private PackagesFilterJob(TransTableViewer viewer) {
			super(MESSAGE);
			this.viewer = viewer;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Returns quietly once the viewer is disposed. The status is OK either way, so the job
			// framework reports no error.
			if (viewer.getControl().isDisposed())
				return Status.OK_STATUS;
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					// fromText is read when the runnable executes, not when the job was scheduled.
					applyFilter(fromText);
				}
			});
			return Status.OK_STATUS;
		}

		/**
		 * Text-triggered runs skip work when the text equals the last applied text. A
		 * text-triggered run with blank or whitespace text clears only the text criterion. Every
		 * other run keeps the filter installed and pushes the current disabled flag into it.
		 */
		public void applyFilter(boolean text) {
			if (viewer.getControl().isDisposed())
				return;
			// The text is read now rather than at scheduling time, so a debounced run sees the
			// latest typing.
			String searchText = nameFilterText.getText();

			// not changed, no reason to update
			if (text && searchText.equals(lastText))
				return;

			lastText = searchText;

			// Example: a text-triggered run with only spaces stores that text in the filter and
			// leaves its disabled flag unchanged. A checkbox-triggered run with the same text
			// installs the filter if it is absent and copies the disabled flag.
			if (!text || !(searchText == null || searchText.trim().equals(""))) {
				// containsFilter keeps the one shared filter instance from being added more than
				// once.
				if (!containsFilter(viewer, filter))
					viewer.addFilter(filter);
				if (!searchText.equals(filter.getSearchText()))
					filter.setSearchText(searchText);
				filter.disabled = disabled;
			} else {
				filter.setSearchText(searchText);
			}
			
			// Reruns select for every element so the current criteria take effect.
			viewer.refresh();
		}

		/**
		 * Compares by identity, because only this exact filter instance is ever installed.
		 */
		private boolean containsFilter(StructuredViewer viewer, ViewerFilter filter) {
			ViewerFilter[] filters = viewer.getFilters();
			for (int i = 0; i < filters.length; i++)
				if (filters[i] == filter)
					return true;
			return false;
		}		
	}
    
	private class GroupsSelectionChanged implements ISelectionChangedListener {

		/**
		 * Clearing fromText bypasses the text shortcut, and the run is scheduled without delay.
		 * Cancelling first drops any pending debounced run, so only one run posts the filter.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			packagesFilterJob.fromText = false;			
			packagesFilterJob.cancel();
			packagesFilterJob.schedule();
		}		
	}
	
	private final class FilterModifyListener implements ModifyListener {
		/**
		 * Each keystroke cancels the pending run and restarts the one-second delay. Typing "abc"
		 * quickly applies the filter once, about a second after the last key.
		 */
		public void modifyText(ModifyEvent e) {
			packagesFilterJob.fromText = true;
			packagesFilterJob.cancel();
			packagesFilterJob.schedule(1000);
		}
	}
	
	private final class FilteryKeyAdapter extends KeyAdapter {
		/**
		 * Enter or Return applies the typed text at once instead of waiting. If a debounced run
		 * later sees the same text, applyFilter returns early.
		 */
		public void keyReleased(KeyEvent e) {
			if (e.character == '\n' || e.character == '\r') {
				packagesFilterJob.fromText = true;
				packagesFilterJob.cancel();
				packagesFilterJob.schedule();
			}			
		}
	}
	
	private final class UpdateGroupsComboRunnable implements Runnable {
		/**
		 * The selection is saved before setInput and set again afterwards, so the group filter
		 * keeps its choice when the reloaded list still holds an equal element.
		 */
		public void run() {
			ISelection oldSelection = groupsCombo.getSelection();
			groupsCombo.setInput(new Object());
			groupsCombo.setSelection(oldSelection);
		}
	}
	
	private final class StateChangedListener implements SelectionListener {
		/**
		 * Checkbox changes run as non-text runs, so they always reapply the filter even if the
		 * text is unchanged.
		 */
		public void widgetSelected(SelectionEvent e) {
			packagesFilterJob.fromText = false;
			packagesFilterJob.cancel();
			packagesFilterJob.schedule();
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	private final class ResetButtonSelectionListener implements SelectionListener {
		/**
		 * Clears every criterion: empty text, shown checkboxes off, and an empty combo selection
		 * that groupMatches treats as any group. Setting the text fires the modify listener, which
		 * schedules a delayed text run; the cancel below drops it and replaces it with an
		 * immediate non-text run.
		 */
		public void widgetSelected(SelectionEvent e) {
			nameFilterText.setText("");
			modifiedCheckbox.setSelection(false);
			promoteCheckbox.setSelection(false);
			if (buildCheckbox != null)
				buildCheckbox.setSelection(false);
			if (snapshotCheckbox != null)
				snapshotCheckbox.setSelection(false);
			groupsCombo.setSelection(new StructuredSelection());
			
			packagesFilterJob.fromText = false;
			packagesFilterJob.cancel();
			packagesFilterJob.schedule();
		}
		
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}
	
	/**
	 * Keeps a package only if three conditions hold: every search word occurs in its lower-cased
	 * title, its state fits a checked box (or no box is checked), and it fits the chosen group.
	 * Elements that are not packages are dropped. When disabled, every element passes.
	 */
	public class PackagesSearchFilter extends SearchViewFilter {
		/**
		 * Written only by PackagesFilterJob.applyFilter, from the job's disabled flag.
		 */
		private boolean disabled;
		
		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			if (disabled)
				return true;
			
			DeliveryPackage pack = null;
			if (element instanceof DeliveryPackage)
				pack = (DeliveryPackage) element;
			if (pack == null) 
				return false;
			// search text criteria
			final String lowerCaseTitle = pack.getBranding().getTitle().toLowerCase();
			if (lowerCaseTitle != null && getSearchWords() != null) {
				boolean textfit = true;
				for (String word : getSearchWords()) {
					if (lowerCaseTitle.indexOf(word) == -1) {
						textfit = false;
						break;
					}
				}
				if (!textfit)
					return false;
			}
					
			// state part
			if (!matchesState(pack))
				return false;
			
			// group part
			if (!groupMatches(pack))
				return false;
			
			return true;
		}

		/**
		 * Reads the combo each time select runs. For a chosen group, an include-mode package
		 * matches when the group's id is in its group set, and any other mode inverts the test.
		 * With group G, an include-mode package listing G matches, while a package in another mode
		 * listing G does not.
		 */
		private boolean groupMatches(DeliveryPackage pack) {
			IStructuredSelection selection = (IStructuredSelection) groupsCombo.getSelection();
			if (selection.isEmpty() || selection.getFirstElement() instanceof AnyGroupItem) {
				return true;
			} else {
				DeliveryGroup group = (DeliveryGroup) selection.getFirstElement();
				if (pack.getGroupsInclusionMode() == GroupsInclusionMode.INCLUDE_ITEMS_IN_SET) {
					return pack.getGroupsForInclusionMode().contains(new IDValue(group.getId()));
				} else {
					return !pack.getGroupsForInclusionMode().contains(new IDValue(group.getId()));
				}
			}
		}

		/**
		 * With no box checked, the state criterion is off. Otherwise the checked boxes are ORed,
		 * so a package passes if its decorator state fits any checked box.
		 * PROMOTABLE_OLD_INSTALLERS satisfies both the promote box and the build box.
		 */
		private boolean matchesState(DeliveryPackage pack) {
			if (!(modifiedCheckbox.getSelection() || promoteCheckbox.getSelection()
					 || (buildCheckbox != null && buildCheckbox.getSelection())
					 || (snapshotCheckbox != null && snapshotCheckbox.getSelection())
					)) {
				return true;
			} else {
				PackageState state = pack
						.getDecorator(PackageDetailsDecorator.class, pack)
						.getState();
				
				if (modifiedCheckbox.getSelection() &&
						(state == PackageState.NEW
						|| state == PackageState.LIVE_LOCAL_CHANGES
						|| state == PackageState.PROMOTABLE_LOCAL_CHANGES))
					return true;				
				if (promoteCheckbox.getSelection()
						&& (state == PackageState.PROMOTABLE 
								|| state == PackageState.PROMOTABLE_OLD_INSTALLERS 
								|| state == PackageState.PROMOTABLE_BUILDING))
					return true;	
				if (buildCheckbox != null && buildCheckbox.getSelection()
						&& (state == PackageState.PROMOTABLE_OLD_INSTALLERS 
								|| state == PackageState.LIVE_OLD_INSTALLERS))
					return true;
				
				// Checked last. It asks the root for the package's snapshots instead of using the
				// decorator state.
				if (snapshotCheckbox != null && snapshotCheckbox.getSelection()) {
					if (!AdminConsoleRoot.getRoot().getSnapshotsFor(pack).isEmpty())
						return true;
				}
				
				return false;				
			}
		}
	}	
	
	
	/**
	 * Shows or hides the filter composite and switches filtering on or off with it, so hidden
	 * criteria never narrow the table. The criteria values are kept while hidden. The image and
	 * text describe what the next click will do.
	 */
	public class ToogleShowFilterAction implements ITransAction {
		private boolean visible;		
		
		public Image getImage() {
			if (visible) {
				return dashboard.getImages().get(PackageDetailsKeys.PACKAGE_FILTER_HIDE_IMAGE16);
			} else {
				return dashboard.getImages().get(PackageDetailsKeys.PACKAGE_FILTER_SHOW_IMAGE16);
			}
		}
		public String getText() {
			if (visible) {
				return "Hide controls to filter packages";
			} else {
				return "Show controls to filter packages";
			}
		}
		
		public void run(int eventType, int modifiers) {
			if (visible) {
				// Hiding sets exclude and hides the composite, then layout(true) recomputes sizes
				// so the space is reclaimed. Showing lays out first with exclude off, so the
				// composite has its space before it becomes visible.
				filterGridData.exclude = true;
				filterComposite.setVisible(false);
				group.layout(true);
				visible = false;
				packagesFilterJob.cancel();
				packagesFilterJob.disabled = true;
				packagesFilterJob.fromText = false;				
				// Scheduled as a non-text run so applyFilter copies the new disabled flag into the
				// filter.
				packagesFilterJob.schedule();
			} else {
				filterGridData.exclude = false;
				group.layout();
				filterComposite.setVisible(true);
				visible = true;
				packagesFilterJob.cancel();
				packagesFilterJob.disabled = false;
				packagesFilterJob.fromText = false;				
				packagesFilterJob.schedule();
			}
		}

		public boolean isEnabled() {
			return true;
		}
	}	
	
	/**
	 * Reloads the group combo when a group is added, receives inbound changes, or appears among an
	 * update's modified objects. Commits and promotions leave the combo unchanged.
	 */
	public class DeliveryGroupsListener implements IVersionedModelObjectListener<VersionedModelObject> {
		public void modelAdded(VersionedModelObject item) {
			if (item instanceof DeliveryGroup) {
				updateGroupsComboOnUi();
			}			
		}

		public void modelCommitted(VersionedModelObject item) {
		}

		public void modelPromoted(VersionedModelObject item) {
		}

		public void modelReceivedInboundChanges(VersionedModelObject item) {
			if (item instanceof DeliveryGroup) {
				updateGroupsComboOnUi();
			}			
		}

		public void modelUpdated(VersionedModelObject item, ModelObject... modifiedObjects) {
			for (ModelObject obj : modifiedObjects) {
				if (obj instanceof DeliveryGroup) {
					updateGroupsComboOnUi();
					// One reload covers any number of changed groups, so the loop stops at the
					// first one.
					break;
				}
			}			
		}
	}

	/**
	 * calculateKind asks the root whether a package is principal, so an inbound principal-package
	 * list can change the delegation column; such changes refresh the table.
	 */
	public void modelReceivedInboundChanges(ImmutableModelObject item) {
		if (item instanceof PrincipalDeliveryPackages) {
			scheduleRefresh();
		}		
	}
}

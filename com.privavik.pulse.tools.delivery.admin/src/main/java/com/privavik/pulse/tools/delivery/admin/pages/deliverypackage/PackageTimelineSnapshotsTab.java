/*
 * Shows the snapshots of one delivery package as a version-sorted list, with the availability,
 * details, software versions and workspace tasks of the selected entry beside it. createContents
 * builds every widget, registers the tab as a model listener (removed again on dispose) and then
 * calls populate. populate reads the snapshots from the admin console root, may add an extra entry
 * for the latest built promotion that has no snapshot, and selects an entry. Selection events
 * reach snapshotSelectionChanged, which finds the promotion, parses its site/metadata.xml and
 * switches the software and task stacks between empty, error and table views. The add and remove
 * actions follow the same selection and schedule jobs that send snapshot requests to the delivery
 * web service, and inbound promotion changes for this package trigger populate again on the
 * display thread.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransPaintedCanvas;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotRequest;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DelegationPolicyAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.InputSource;

/**
 * All widget fields stay null until createContents runs, and populate and
 * modelReceivedInboundChanges test snapshotsViewer for null to tell whether the widgets exist yet.
 */
public class PackageTimelineSnapshotsTab implements PackageTimelineTabPage.IGroupTab, IImmutableModelObjectListener<ImmutableModelObject> {

	/**
	 * The owning page supplies the dashboard (branding, images, configuration, progress provider)
	 * and the model object that every method reads as the current package.
	 */
	private final PackageTimelineTabPage packageTimelineTabPage;
	
	/**
	 * Set in createContents and again by populate after its type check; CreateSnapshotDialog reads
	 * it to check that a new label is unique.
	 */
	private DeliveryPackage deliveryPackage;

	/**
	 * Builds no widgets; createContents must run before populate or the selection handling does
	 * anything.
	 */
	PackageTimelineSnapshotsTab(PackageTimelineTabPage packageTimelineTabPage) {
		this.packageTimelineTabPage = packageTimelineTabPage;
	}

	@Override
	public String getTitle() {
		return "Snapshots";
	}

	@Override
	public Font getFont() {
		return null;
	}

	@Override
	public Image getImage() {
		// The tab icon is looked up in the dashboard's image registry under the snapshots history
		// key.
		return packageTimelineTabPage.getDashboard().getImages().get(PackageDetailsKeys.HISTORY_TAB_SNAPSHOTS_ICON);
	}
	
	/**
	 * Long date with short time, used only for the When value in the details group; the list rows
	 * use their own short date and time format in SnapshotsVisualization.
	 */
	private final DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
	
	private TransTableViewer snapshotsViewer;
	private TransGroup availabilityGroup;
	private PromotionSnapshotAvailabilityVisualization availabilityVisualization;
	
	private TransGroup detailsGroup;
	private TransLabel labelLabel;
	private TransLabel whoLabel;
	private TransLabel whenLabel;
	private TransText descriptionText;
	
	private TransGroup softwareGroup;
	/**
	 * Each stack layout shows exactly one of its empty, error or viewer composites, chosen by the
	 * set...CompositeActive helpers.
	 */
	private StackLayout softwareStackLayout;
	private TransComposite softwareStackComposite;
	private TransComposite softwareEmptyComposite;
	private TransComposite softwareErrorComposite;
	private TransComposite softwareViewerComposite;
	private TransTableViewer softwareViewer;
	
	private TransGroup tasksGroup;
	private StackLayout tasksStackLayout;
	private TransComposite tasksStackComposite;
	private TransComposite tasksEmptyComposite;
	private TransComposite tasksErrorComposite;
	private TransComposite tasksViewerComposite;
	/**
	 * Kept as a field because snapshotSelectionChanged must hand the parsed package to it through
	 * setBdp along with the task list.
	 */
	private PackageTimelineTabPage.TasksVisualization tasksVisualization;
	private TransTableViewer tasksViewer;
	
	private TransGroup snapshotsGroup;

	@Override
	public Control createContents(TransComposite parent, ITransBackgroundContributor groupContributor) {
		ITransBrandingProvider branding = packageTimelineTabPage.getDashboard().getBranding();
		TransComposite snapshotsComposite = new TransComposite("snapshotsbody", branding, parent);
		// Two equal-width columns: snapshots and availability on the left, details, software and
		// tasks on the right.
		GridLayout gridLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true));
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 2;
		snapshotsComposite.setLayout(gridLayout);
		
		TransComposite leftColumn = new TransComposite("snapshotsleft", branding, snapshotsComposite);
		leftColumn.setLayoutData(new GridData(GridData.FILL_BOTH));
		leftColumn.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
		
		snapshotsGroup = new TransGroup("snapshotsgroup", packageTimelineTabPage.getDashboard().getBranding(), leftColumn);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// A small height hint keeps the group's preferred height low, so FILL_BOTH lets the groups
		// share the column height instead of sizing to their content.
		gd.heightHint = 20;
		snapshotsGroup.setLayoutData(gd);
		snapshotsGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		snapshotsGroup.setText("Snapshots");
		// The actions are created before the viewer so they can be registered below as its
		// selection listeners and follow the selected entry.
		final AddAction addAction = new AddAction(snapshotsGroup);
		final RemoveAction removeAction = new RemoveAction(snapshotsGroup);
		snapshotsGroup.addAction(addAction);
		snapshotsGroup.addAction(removeAction);
		snapshotsGroup.addAction(new TransSeparator());
		snapshotsGroup.addAction(new DeliveryHelpAction(packageTimelineTabPage.getDashboard(), AdminHelpLink.package_snapshots));
        // Whether the snapshot group's actions may be used is decided by the SNAPSHOTS delegation
        // setting of the owning page.
        snapshotsGroup.setAccessControl(new DelegationPolicyAccessControl(packageTimelineTabPage, DelegationAccessControlUtil.PackageDelegationSettings.SNAPSHOTS));
		snapshotsViewer = new SnapshotsVisualization(packageTimelineTabPage.getDashboard()).createViewer(snapshotsGroup);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 152;
		snapshotsViewer.getTable().setLayoutData(gd);
		snapshotsViewer.getTable().setBackgroundContributor(snapshotsGroup);
		snapshotsViewer.setContentProvider(new ArrayContentProvider());
		// The sorter sets the display order by version, independent of the order of the TreeSet
		// given as input in populate.
		snapshotsViewer.setSorter(new SnapshotsSorter());
		// Three listeners get each selection event: this tab refreshes the right-hand groups, and
		// the add and remove actions recompute their enablement.
		snapshotsViewer.addSelectionChangedListener(new SnapshotSelectionChangedListener(this));
		snapshotsViewer.addSelectionChangedListener(addAction);
		snapshotsViewer.addSelectionChangedListener(removeAction);
		
		availabilityGroup = new TransGroup("snapshotsavailabilitygroup", packageTimelineTabPage.getDashboard().getBranding(), leftColumn);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 20;
		availabilityGroup.setLayoutData(gd);
		availabilityGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		availabilityGroup.setText("Availability");
        availabilityVisualization = new PromotionSnapshotAvailabilityVisualization(packageTimelineTabPage.getDashboard());
        availabilityVisualization.createControls(availabilityGroup);
		
		TransComposite rightColumn = new TransComposite("snapshotsright", branding, snapshotsComposite);
		rightColumn.setLayoutData(new GridData(GridData.FILL_BOTH));
		rightColumn.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
		
		detailsGroup = new TransGroup("snapshotdetails", packageTimelineTabPage.getDashboard().getBranding(), rightColumn);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 20;
		detailsGroup.setLayoutData(gd);
		// Two columns, a caption label and its value, with a little vertical spacing between rows.
		GridLayout gl = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(2, false));
		gl.verticalSpacing = 5;
		detailsGroup.setLayout(gl);
		detailsGroup.setText("Details of Snapshot");
		detailsGroup.addAction(new DeliveryHelpAction(packageTimelineTabPage.getDashboard(), AdminHelpLink.package_snapshot_details));
		TransLabel label = new TransLabel(packageTimelineTabPage.getDashboard().getBranding(), detailsGroup);
		label.setText("Label:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		label.setBackgroundContributor(detailsGroup);
		labelLabel = new TransLabel(packageTimelineTabPage.getDashboard().getBranding(), detailsGroup);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
		// The width hint keeps long values from widening the column; FILL_HORIZONTAL still
		// stretches the value over the free width.
		gd.widthHint = 40;
		labelLabel.setLayoutData(gd);
		labelLabel.setBackgroundContributor(detailsGroup);

		label = new TransLabel(packageTimelineTabPage.getDashboard().getBranding(), detailsGroup);
		label.setText("Who:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		label.setBackgroundContributor(detailsGroup);
		whoLabel = new TransLabel(packageTimelineTabPage.getDashboard().getBranding(), detailsGroup);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
		gd.widthHint = 40;
		whoLabel.setLayoutData(gd);
		whoLabel.setBackgroundContributor(detailsGroup);
		
		label = new TransLabel(packageTimelineTabPage.getDashboard().getBranding(), detailsGroup);
		label.setText("When:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		label.setBackgroundContributor(detailsGroup);
		whenLabel = new TransLabel(packageTimelineTabPage.getDashboard().getBranding(), detailsGroup);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
		gd.widthHint = 40;
		whenLabel.setLayoutData(gd);
		whenLabel.setBackgroundContributor(detailsGroup);
		
		label = new TransLabel(packageTimelineTabPage.getDashboard().getBranding(), detailsGroup);
		label.setText("Description:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		label.setBackgroundContributor(detailsGroup);
		// Read-only and wrapping with scrolling, so a long description scrolls inside the fixed
		// 75-pixel height.
		descriptionText = new TransText("snapshotdescription", packageTimelineTabPage.getDashboard().getBranding(), detailsGroup, SWT.READ_ONLY | TransText.getStyleConstantsForAutoWrapWithScrolling());
		gd = new GridData(SWT.FILL, SWT.TOP, true, true);
		gd.widthHint = 40;
		gd.heightHint = 75;
		descriptionText.setLayoutData(gd);
		descriptionText.setBackgroundContributor(detailsGroup);

		softwareGroup = new TransGroup("snapshotsoftwaregroup", packageTimelineTabPage.getDashboard().getBranding(), rightColumn);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 20;
		softwareGroup.setLayoutData(gd);
		softwareGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		softwareGroup.setText("Software Versions");

		// The stack holds the empty, error and viewer composites; none is shown until
		// snapshotSelectionChanged or resetForNoSnapshot picks a top control.
		softwareStackComposite = new TransComposite("snapshotstack", branding, softwareGroup);
		softwareStackComposite.setBackgroundContributor(softwareGroup);
		gd = new GridData(GridData.FILL_BOTH);
		softwareStackComposite.setLayoutData(gd);
		softwareStackLayout = new StackLayout();
		softwareStackComposite.setLayout(softwareStackLayout);

		softwareEmptyComposite = new TransComposite("empty", branding, softwareStackComposite);
		softwareEmptyComposite.setBackgroundContributor(softwareGroup);
		gd = new GridData(GridData.FILL_BOTH);
		softwareEmptyComposite.setLayoutData(gd);
		GridLayout softwareEmptyLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		softwareEmptyLayout.marginWidth = 4;
		softwareEmptyLayout.marginHeight = 4;
		softwareEmptyComposite.setLayout(softwareEmptyLayout);
		TransLabel emptyLabel = new TransLabel(branding, softwareEmptyComposite);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
		gd.widthHint = 50;
		emptyLabel.setLayoutData(gd);
		emptyLabel.setText("No extra software has been set for this promotion");
		emptyLabel.setBackgroundContributor(softwareGroup);

		softwareErrorComposite = new TransComposite("snapshoterror", branding, softwareStackComposite);
		softwareErrorComposite.setBackgroundContributor(softwareGroup);
		gd = new GridData(GridData.FILL_BOTH);
		softwareErrorComposite.setLayoutData(gd);
		GridLayout softwareErrorLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		softwareErrorLayout.marginWidth = 4;
		softwareErrorLayout.marginHeight = 4;
		softwareErrorComposite.setLayout(softwareErrorLayout);
		TransLabel errorLabel = new TransLabel(branding, softwareErrorComposite);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
		gd.widthHint = 50;
		errorLabel.setLayoutData(gd);
		errorLabel.setText("An error occurred while retrieving software for this promotion; check the log for more information");
		errorLabel.setBackgroundContributor(softwareGroup);

		softwareViewerComposite = new TransComposite("softwareviewer", branding, softwareStackComposite);
		softwareViewerComposite.setBackgroundContributor(softwareGroup);
		gd = new GridData(GridData.FILL_BOTH);
		softwareViewerComposite.setLayoutData(gd);
		GridLayout softwareViewerLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		softwareViewerComposite.setLayout(softwareViewerLayout);
		// SoftwareVisualization is an inner class of the page, so it is created through the page
		// instance.
		softwareViewer = packageTimelineTabPage.new SoftwareVisualization(packageTimelineTabPage.getDashboard().getBranding()).createViewer(softwareViewerComposite);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 50;
		softwareViewer.getTable().setLayoutData(gd);
		softwareViewer.getTable().setBackgroundContributor(softwareGroup);
		softwareViewer.setContentProvider(new ArrayContentProvider());

		tasksGroup = new TransGroup("tasksgroup", packageTimelineTabPage.getDashboard().getBranding(), rightColumn);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 20;
		tasksGroup.setLayoutData(gd);
		tasksGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		tasksGroup.setText("Workspace Tasks");

		tasksStackComposite = new TransComposite("tasksstack", branding, tasksGroup);
		tasksStackComposite.setBackgroundContributor(tasksGroup);
		gd = new GridData(GridData.FILL_BOTH);
		tasksStackComposite.setLayoutData(gd);
		tasksStackLayout = new StackLayout();
		tasksStackComposite.setLayout(tasksStackLayout);

		tasksEmptyComposite = new TransComposite("empty", branding, tasksStackComposite);
		tasksEmptyComposite.setBackgroundContributor(tasksGroup);
		gd = new GridData(GridData.FILL_BOTH);
		tasksEmptyComposite.setLayoutData(gd);
		GridLayout tasksEmptyLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		tasksEmptyLayout.marginWidth = 4;
		tasksEmptyLayout.marginHeight = 4;
		tasksEmptyComposite.setLayout(tasksEmptyLayout);
		emptyLabel = new TransLabel(branding, tasksEmptyComposite);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
		gd.widthHint = 50;
		emptyLabel.setLayoutData(gd);
		emptyLabel.setText("No workspace tasks have been set for this promotion");
		emptyLabel.setBackgroundContributor(tasksGroup);

		// Shown together with the software error composite when the promotion metadata cannot be
		// read.
		tasksErrorComposite = new TransComposite("taskserrors", branding, tasksStackComposite);
		gd = new GridData(GridData.FILL_BOTH);
		tasksErrorComposite.setLayoutData(gd);
		GridLayout tasksErrorLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		tasksErrorLayout.marginWidth = 4;
		tasksErrorLayout.marginHeight = 4;
		tasksErrorComposite.setLayout(tasksErrorLayout);
		errorLabel = new TransLabel(branding, tasksErrorComposite);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
		gd.widthHint = 50;
		errorLabel.setLayoutData(gd);
		errorLabel.setText("An error occurred while retrieving workspace tasks for this promotion; check the log for more information");
		errorLabel.setBackgroundContributor(tasksGroup);
		
		tasksViewerComposite = new TransComposite("tasksviewer", branding, tasksStackComposite);
		gd = new GridData(GridData.FILL_BOTH);
		tasksViewerComposite.setLayoutData(gd);
		GridLayout tasksViewerLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		tasksViewerComposite.setLayout(tasksViewerLayout);
		tasksVisualization = packageTimelineTabPage.new TasksVisualization(packageTimelineTabPage.getDashboard().getBranding());
		tasksViewer = tasksVisualization.createViewer(tasksViewerComposite);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 50;
		tasksViewer.getTable().setLayoutData(gd);
		tasksViewer.getTable().setBackgroundContributor(tasksGroup);
		tasksViewer.setContentProvider(new ArrayContentProvider());
				
		// Registering here and removing in the dispose listener below keeps model callbacks from
		// reaching this tab after its widgets are gone.
		AdminConsoleRoot.getRoot().addImmutableModelObjectListener(this);
		snapshotsComposite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeImmutableModelObjectListener(PackageTimelineSnapshotsTab.this);
			}
		});
		
		// The cast assumes the page currently holds a package; populate repeats the assignment
		// after checking the type.
		this.deliveryPackage = (DeliveryPackage) packageTimelineTabPage.getModelObject();
		
		// Called last because populate may set a selection, which fires the listeners that write
		// into the details, software and task widgets built above.
		populate();
		
		return snapshotsComposite;
	}
	
	@Override
	public void populate() {
		// Before createContents there are no widgets to fill.
		if (snapshotsViewer == null) {
			return;
		}
		Object object = packageTimelineTabPage.getModelObject();
		if (object == null) {
			return;
		}
		// Any model object other than a package leaves the tab unchanged.
		if (!(object instanceof DeliveryPackage)) {
			return;
		}
		deliveryPackage = (DeliveryPackage) packageTimelineTabPage.getModelObject();
        // Packages flagged by the version utility always get the sections disabled; otherwise
        // principal packages are checked against INSTALL_PRINCIPAL and all others against
        // SNAPSHOTS.
        if (JetBrainsPackVersionUtil.isJetBrainsPackage(deliveryPackage)) {
            setSectionEnablement(false);
        } else {
            boolean isPrincipalPackage = AdminConsoleRoot.getRoot().isPrincipalPackage(deliveryPackage.getId());
            DelegationAccessControlUtil.PackageDelegationSettings settingToTest = isPrincipalPackage ? DelegationAccessControlUtil.PackageDelegationSettings.INSTALL_PRINCIPAL : DelegationAccessControlUtil.PackageDelegationSettings.SNAPSHOTS;
            boolean isSectionAllowed = DelegationAccessControlUtil.isPackageSectionAllowed(deliveryPackage, settingToTest);
            if (isSectionAllowed) {
                setSectionEnablement(true);
            } else {
                setSectionEnablement(false);
            }
        }
		// A TreeSet built from the root's sorted set keeps its ordering, and adding the extra
		// current-version entry to it leaves the root's set untouched.
		SortedSet<PackageSnapshot> snapshots = new TreeSet<PackageSnapshot>(AdminConsoleRoot.getRoot().getSnapshotsFor(deliveryPackage));
		addCurrentVersionIfNeeded(deliveryPackage, snapshots);
		snapshotsViewer.setInput(snapshots);
		// Relays out the group so the table reflects the new row count.
		snapshotsGroup.layout(true);
		// With no entries the right-hand groups are cleared directly; otherwise selecting the
		// set's first element fires the selection listeners, which fill the details and update the
		// add and remove actions.
		if (snapshots.isEmpty()) {
			resetForNoSnapshot();
		} else {
			snapshotsViewer.setSelection(new StructuredSelection(snapshots.first()));
		}
	}
    
    /**
     * Only the snapshots, availability and details groups change; the software and tasks groups
     * keep their enablement.
     */
    private void setSectionEnablement(boolean enabled) {
        snapshotsGroup.setActionsEnabled(enabled);
        snapshotsGroup.setChildrenEnabled(enabled);
        snapshotsGroup.layout(true, true);
        availabilityGroup.setActionsEnabled(enabled);
        availabilityGroup.setChildrenEnabled(enabled);
        availabilityGroup.layout(true, true);
        detailsGroup.setActionsEnabled(enabled);
        detailsGroup.setChildrenEnabled(enabled);
        detailsGroup.layout(true, true);
    }

	/**
	 * Finds the last promotion in the root's sorted set that has installers built and no ERROR
	 * status, and adds an entry for its version when no snapshot has that version yet. For
	 * example, with promotions A (built, OK), B (built, ERROR) and C (not built), A is chosen; if
	 * a snapshot already has A's version, nothing is added. No entry is added when the package's
	 * VC version starts with "0" or it has no promotions.
	 */
	private void addCurrentVersionIfNeeded(DeliveryPackage deliveryPackage, SortedSet<PackageSnapshot> snapshots) {
		String packageVCVersion = ((IVersionedContentProvider) deliveryPackage.getContentProvider()).getVCVersion();
		if (packageVCVersion.startsWith("0")) {
			return;
		}
		SortedSet<PackagePromotion> promotions = AdminConsoleRoot.getRoot().getPackagePromotions(deliveryPackage);
		if (promotions.isEmpty()) {
			return;
		}
		PackagePromotion currentPromotion = null;
		// There is no break, so a later qualifying promotion replaces an earlier one.
		for (PackagePromotion prom : promotions) {
			if (prom.isInstallersBuilt() && !prom.getStatus().matches(IStatus.ERROR)) {
				currentPromotion = prom;
			}
		}
		if (currentPromotion == null) {
			return;
		}
		// Versions are compared as exact strings.
		for (PackageSnapshot snap : snapshots) {
			if (snap.getVersion().equals(currentPromotion.getPackageVCVersion())) {
				return;
			}
		}
		// Placeholder entry (when == -1) for the current promotion that has no snapshot yet
		PackageSnapshot snap = new PackageSnapshot();
		snap.setVersion(currentPromotion.getPackageVCVersion());
		// The -1 time is what AddAction enables on, what RemoveAction refuses (it needs a time
		// above zero) and what SnapshotsVisualization uses to pick its subtitle and icon.
		snap.setWhen(-1);
		snap.setLabel("Current version");
		snap.setDescription("");
		snapshots.add(snap);
	}

	/**
	 * Refreshes availability, details, software and tasks for the first selected entry; every path
	 * ends with both stacks showing something and both viewer inputs set or cleared, except the
	 * read-error path, which only switches to the error composites.
	 */
	protected void snapshotSelectionChanged() {
		if (snapshotsViewer == null) {
			resetForNoSnapshot();
			return;
		}
		IStructuredSelection ss = (IStructuredSelection) snapshotsViewer.getSelection();
		if (ss == null || ss.isEmpty()) {
			resetForNoSnapshot();
			return;
		}
		PackageSnapshot snapshot = (PackageSnapshot) ss.getFirstElement();
		// Only the entry added by addCurrentVersionIfNeeded carries -1, so this marks an entry
		// with no stored snapshot.
		boolean noSnapshot = snapshot.getWhen() == -1;
		DeliveryPackage defaultPackage = (DeliveryPackage) packageTimelineTabPage.getModelObject();
		
		PackagePromotion promotion = null;
		if (noSnapshot) {
			// An entry without a stored snapshot can only be matched to its promotion by package
			// id and version; a real snapshot is resolved by the root from the snapshot itself.
			promotion = AdminConsoleRoot.getRoot().getPromotionFor(defaultPackage.getId(), snapshot.getVersion());
		} else {
			promotion = AdminConsoleRoot.getRoot().getPromotionFor(snapshot);
		}
		availabilityVisualization.updateAvailability(promotion, defaultPackage, availabilityGroup);
		labelLabel.setText(noSnapshot ? "(snapshot not taken)" : snapshot.getLabel());
		whoLabel.setText(noSnapshot ? "" : snapshot.getAdministrator());
		// The snapshot time is milliseconds since the epoch, formatted with the long date and
		// short time format.
		whenLabel.setText( noSnapshot ? "" : format.format(new Date(snapshot.getWhen())) );
		descriptionText.setText(noSnapshot ? "" : snapshot.getDescription());
		detailsGroup.layout(true, true);
		// Without a promotion there is nothing to read, so both stacks show their empty message
		// and the inputs are cleared so rows from an earlier selection disappear.
		if (promotion == null) {
			setSoftwareEmptyCompositeActive();
			setTasksEmptyCompositeActive();
			tasksVisualization.setBdp(null);
			softwareViewer.setInput(null);
			tasksViewer.setInput(null);
			return;
		}
		
		// The promotion's metadata file, whose package model lists the software versions and
		// tasks.
		File bdpFile = promotion.getContentProvider().getFileFor("site/metadata.xml");
		if (bdpFile == null || !bdpFile.exists()) {
			setSoftwareEmptyCompositeActive();
			setTasksEmptyCompositeActive();
			tasksVisualization.setBdp(null);
			softwareViewer.setInput(null);
			tasksViewer.setInput(null);
			return;
		}
		
		BundledDeliveryPackage bdp = null;
		try {
			// External general and parameter entities, external DTD loading and entity expansion
			// are all switched off, so the parser works from this one file's content.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// The stream is closed in the finally block even when parsing throws; the exception
			// itself is handled by the catch below.
			InputStream is = new BufferedInputStream(new FileInputStream(bdpFile));
			try {
			    // Wrapping the stream in a UTF-8 reader makes the parser decode by that charset
			    // rather than by any encoding the XML declaration names.
			    bdp = BundledDeliveryPackage.fromXML(factory.newDocumentBuilder().parse(new InputSource(new InputStreamReader(is, "UTF-8"))).getDocumentElement());
			} finally {
				is.close();
			}
		} catch (Exception e) {
			bdp = null;
		        DeliveryLog.admin().log(Level.WARNING, "Could not read the delivery package from: " + bdpFile.getAbsolutePath(), e);
		}
		if (bdp == null) {
			setErrorCompositesActive();
			tasksVisualization.setBdp(null);
		} else {
			// Software and tasks are judged separately, so one stack can show its table while the
			// other shows its empty message.
			Collection<BundledDeliveryPackageVersionSoftware> software = collectSoftware(bdp);
			if (software == null || software.isEmpty()) {
				setSoftwareEmptyCompositeActive();
			} else {
				setSoftwareViewerCompositeActive();
			}
			List<?> tasks = bdp.getTasks();
			if (tasks == null || tasks.isEmpty()) {
				setTasksEmptyCompositeActive();
			} else {
				setTasksViewerCompositeActive();
			}
			tasksVisualization.setBdp(bdp);
			softwareViewer.setInput(software);
			tasksViewer.setInput(tasks);
		}
	}
	
	/**
	 * Clears availability, details, software and tasks; used when the list is empty or nothing is
	 * selected.
	 */
	private void resetForNoSnapshot() {
		DeliveryPackage defaultPackage = (DeliveryPackage) packageTimelineTabPage.getModelObject();
		availabilityVisualization.updateAvailability(null, defaultPackage, availabilityGroup);
		labelLabel.setText("");
		whoLabel.setText("");
		whenLabel.setText("");
		descriptionText.setText("");
		detailsGroup.layout(true, true);
		setSoftwareEmptyCompositeActive();
		setTasksEmptyCompositeActive();
		tasksVisualization.setBdp(null);
		softwareViewer.setInput(null);
		tasksViewer.setInput(null);
	}

	/**
	 * Returns null when the package has no version list, otherwise the union of the software of
	 * every version. The HashSet drops entries equal under equals, so two versions listing the
	 * same software give one row, and row order is not defined.
	 */
	private Collection<BundledDeliveryPackageVersionSoftware> collectSoftware(BundledDeliveryPackage bdp) {
		if (bdp.getVersions() == null) {
			return null;
		}
		Set<BundledDeliveryPackageVersionSoftware> software = new HashSet<BundledDeliveryPackageVersionSoftware>();
		for (BundledDeliveryPackageVersion version : bdp.getVersions()) {
			if (version.getSoftware() != null) {
				software.addAll(version.getSoftware());
			}
		}
		return software;
	}
	
	/**
	 * Read errors affect both groups, so both stacks switch together; the empty and viewer helpers
	 * work on one stack at a time.
	 */
	private void setErrorCompositesActive() {
		softwareStackLayout.topControl = softwareErrorComposite;
		// A StackLayout only shows a new topControl after the composite is laid out again.
		softwareStackComposite.layout(true, true);
		tasksStackLayout.topControl = tasksErrorComposite;
		tasksStackComposite.layout(true, true);
	}
	
	private void setSoftwareEmptyCompositeActive() {
		softwareStackLayout.topControl = softwareEmptyComposite;
		softwareStackComposite.layout(true, true);
	}

	private void setTasksEmptyCompositeActive() {
		tasksStackLayout.topControl = tasksEmptyComposite;
		tasksStackComposite.layout(true, true);
	}

	private void setSoftwareViewerCompositeActive() {
		softwareStackLayout.topControl = softwareViewerComposite;
		softwareStackComposite.layout(true, true);
	}

	private void setTasksViewerCompositeActive() {
		tasksStackLayout.topControl = tasksViewerComposite;
		tasksStackComposite.layout(true, true);
	}

	/**
	 * Reacts only once widgets exist and are not disposed, and only to promotions of this package;
	 * populate touches widgets, so it is posted to the display thread with asyncExec.
	 */
	@Override
	public void modelReceivedInboundChanges(final ImmutableModelObject changes) {
		if (snapshotsViewer == null) {
			return;
		}		
		if (snapshotsViewer.getTable().isDisposed()) {
			return;
		}
		// The single change is wrapped in a one-element set to fit the set-based check.
		if (!containsInterestingObject(Collections.singleton(changes))) {
			return;
		}	
		snapshotsViewer.getTable().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				populate();
			}
		});
	}

	/**
	 * Returns true only for a PackagePromotion whose package ID equals the page's package id;
	 * objects of any other type, or with no package on the page, give false.
	 */
	private boolean containsInterestingObject(Set<? extends ModelObject> modifications) {
		DeliveryPackage defaultPackage = (DeliveryPackage) packageTimelineTabPage.getModelObject();
		if (defaultPackage == null) {
			return false;
		}
		for (ModelObject mo : modifications) {
			if (mo instanceof PackagePromotion) {
				PackagePromotion prom = (PackagePromotion) mo;
				if (defaultPackage.getId().equals(prom.getPackageID())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Enabled only while the extra current-version entry is selected; running it asks for a label
	 * and description and schedules an AddSnapshotJob for the selected entry's version.
	 */
	private final class AddAction implements ITransAction, ISelectionChangedListener {
		private final TransPaintedCanvas group;
		private boolean enabled;
		private PackageSnapshot selected;
		
		public AddAction(TransPaintedCanvas group) {
			this.group = group;
		}
		@Override
		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, packageTimelineTabPage.getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_ADD_16));
		}
		@Override
		public String getText() {
			return "Add snapshot for current version";
		}
		@Override
		public void run(int x, int y) {
			ITransDialogBrandingProvider provider = new TransDialogBrandingProvider(packageTimelineTabPage.getDashboard().getBranding(), packageTimelineTabPage.getDashboard());
			CreateSnapshotDialog dlg = new CreateSnapshotDialog(provider,  snapshotsViewer.getControl().getShell());
			// OK is reached only after buttonPressed has stored the trimmed label and description,
			// which validation required to be non-empty.
			if (dlg.open() == Window.OK) {
				DeliveryPackage defaultPackage = (DeliveryPackage) packageTimelineTabPage.getModelObject();
				AddPackageSnapshotRequest request = new AddPackageSnapshotRequest();
				request.setGuid(defaultPackage.getId());
				request.setVersion(selected.getVersion());
				request.setLabel(dlg.getSnapshotLabel());
				request.setDescription(dlg.getSnapshotDescription());
				// The web-service call runs in the job, off the display thread.
				new AddSnapshotJob(request).schedule();
			}
		}
		@Override
		public boolean isEnabled() {
			return enabled;
		}
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection ss = (IStructuredSelection) event.getSelection();
			selected = (PackageSnapshot) ss.getFirstElement();
			// The group is redrawn only when enablement actually changes, which is how the
			// action's new state becomes visible.
			boolean newEnablement = selected != null && selected.getWhen() == -1;
			if (newEnablement != enabled) {
				enabled = newEnablement;
				group.redraw();
			}
		}
	}

	/**
	 * Sends one AddPackageSnapshotRequest through the delivery web service client; failures go to
	 * DeliveryErrorService and the job still returns OK_STATUS.
	 */
	public class AddSnapshotJob extends Job {
		
		private AddPackageSnapshotRequest request;

		public AddSnapshotJob(AddPackageSnapshotRequest request) {
			super("Add snapshot");
			this.request = request;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Progress is reported on a monitor from the dashboard's progress provider, not on the
			// job's own monitor argument.
			ITransProgressMonitor progressMonitor = packageTimelineTabPage.getDashboard().getProgressProvider().newProgressMonitor();
			progressMonitor.beginTask("Creating snapshot", 1);
			try {
				DeliveryWebServiceClient.getInstance().invoke(request);
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(IStatus.ERROR, -1, "An error occured while creating the snapshot", e, DeliveryErrorService.ErrorKind.ADMIN);
			} finally {
				progressMonitor.done();
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Dialog that asks for a snapshot label and description; OK is enabled only while the label is
	 * non-empty and unique and the description is non-empty.
	 */
	private class CreateSnapshotDialog extends TransDialog {

		protected CreateSnapshotDialog(ITransDialogBrandingProvider dialogBranding, Shell shell) {
			super(dialogBranding, shell);
		}
		
		private String snapshotLabel = "";
		private String snapshotDescription = "";
		
		@Override
		protected void buttonPressed(int buttonId) {
			if (buttonId == IDialogConstants.OK_ID) {
				snapshotLabel = labelText.getText().trim();
				snapshotDescription = descriptionText.getText().trim();
			} else {
				snapshotLabel = null;
				snapshotDescription = null;
			}
			super.buttonPressed(buttonId);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Create Snapshot");
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// validateInput runs again here because the OK button does not exist yet when
			// createDialogArea calls it, and getButton returns null then.
			createButton(parent, IDialogConstants.OK_ID, getDialogBranding().getOKButtonLabel(), true);
			createButton(parent, IDialogConstants.CANCEL_ID, getDialogBranding().getCancelButtonLabel(), false);
			validateInput();
		}
		
		private TransText labelText;
		private ControlDecoration labelTextDecoration;
		private TransText descriptionText;
		private ControlDecoration descriptionTextDecoration;
		
		@Override
		protected Control createDialogArea(Composite parent) {
			final TransComposite details = new TransComposite("snapshotdetails", getBranding(), parent);
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.marginBottom = 10;
			layout.marginLeft = 10;
			layout.marginRight = 10;
			layout.marginTop = 10;
			layout.horizontalSpacing = 10;
			layout.verticalSpacing = 10;
			details.setLayout(layout);
			details.setLayoutData(new GridData(GridData.FILL_BOTH));
			applyDialogFont(details);

			TransLabel instructionsLabel = new TransLabel(getBranding(), details);
			instructionsLabel.setText("Enter a label and a description for the snapshot.");
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gd.horizontalSpan = 2;
			gd.widthHint = convertHorizontalDLUsToPixels(300);
			instructionsLabel.setLayoutData(gd);

			TransLabel label = new TransLabel(getBranding(), details);
			label.setText("Label:");
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			
			labelText = new TransText("snapshotlabel", getBranding(), details, SWT.SINGLE);
			GridData singleIndent = new GridData(SWT.FILL, SWT.TOP, true, false);
			singleIndent.horizontalIndent = 6;
			labelText.setLayoutData(singleIndent);
			// Decorations stay hidden until validation finds a problem with the field.
			labelTextDecoration = new ControlDecoration(labelText, SWT.TOP | SWT.LEFT);
			labelTextDecoration.hide();
			labelText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					validateInput();
				}
			});

			label = new TransLabel(getBranding(), details);
			label.setText("Description:");
			label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

			descriptionText = new TransText("snapshotdesc", getBranding(), details, TransText.getStyleConstantsForAutoWrapWithScrolling());
			gd = new GridData(SWT.FILL, SWT.TOP, true, false);
			gd.horizontalIndent = 6;
			gd.heightHint = 75;
			descriptionText.setLayoutData(gd);
			descriptionTextDecoration = new ControlDecoration(descriptionText, SWT.TOP | SWT.LEFT);
			descriptionTextDecoration.hide();
			descriptionText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent event) {
					validateInput();
				}
			});

			applyDialogFont(details);
			validateInput();
			return details;
		}

		public String getSnapshotLabel() {
			return snapshotLabel;
		}

		public String getSnapshotDescription() {
			return snapshotDescription;
		}
		
		/**
		 * The non-short-circuit & makes both validators run, so each field's decoration is updated
		 * even when the label is already invalid.
		 */
		private void validateInput() {
			boolean validLabel = validateLabel();
			boolean validDescription = validateDescription();
			boolean validInput = validLabel & validDescription;
			Button button = getButton(IDialogConstants.OK_ID);
			if (button != null && button.getEnabled() != validInput) {
				button.setEnabled(validInput);
			}
		}

		/**
		 * A blank label fails with "required", a label used before fails with "not unique", and
		 * anything else hides the decoration.
		 */
		private boolean validateLabel() {
			String label = labelText.getText().trim();
			boolean validLabel = true;
			if (label == null || label.length() == 0) {
				validLabel = false;
				String errorMessage = "Label is required";
				showErrorDecoration(labelTextDecoration, errorMessage);
			} else if (!isSnapshotLabelUnique(label)) {
				validLabel = false;
				String errorMessage = "Label is not unique";
				showErrorDecoration(labelTextDecoration, errorMessage);
			} else {
				labelTextDecoration.hide();
			}
			return validLabel;
		}

		/**
		 * Compares ignoring case against the snapshots the root holds for the package, so
		 * "Release" clashes with an existing "release"; the extra "Current version" entry is not
		 * in that set and does not count.
		 */
		private boolean isSnapshotLabelUnique(String label) {
			SortedSet<PackageSnapshot> existing = AdminConsoleRoot.getRoot().getSnapshotsFor(deliveryPackage);
			if (existing.isEmpty()) {
				return true;
			}
			for (PackageSnapshot snapshot : existing) {
				if (snapshot.getLabel().equalsIgnoreCase(label)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Sets the message on the label field's decoration, gives it the standard error image the
		 * first time, and shows it.
		 */
		private void showErrorDecoration(ControlDecoration dec, String message) {
			labelTextDecoration.setDescriptionText(message);
			if (labelTextDecoration.getImage() == null) {
				@SuppressWarnings("restriction")
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
				labelTextDecoration.setImage(image);
			}
			labelTextDecoration.show();
		}

		/**
		 * Any description with non-whitespace text is accepted; otherwise the description field
		 * shows the error decoration.
		 */
		private boolean validateDescription() {
			String description = descriptionText.getText().trim();
			boolean validDescription = true;
			if (description == null || description.length() == 0) {
				validDescription = false;
				String errorMessage = "Description is required";
				descriptionTextDecoration.setDescriptionText(errorMessage);
				if (descriptionTextDecoration.getImage() == null) {
					@SuppressWarnings("restriction")
					Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
					descriptionTextDecoration.setImage(image);
				}
				descriptionTextDecoration.show();
			} else {
				descriptionTextDecoration.hide();
			}
			return validDescription;
		}
	}
	
	/**
	 * Enabled only for stored snapshots; running it asks for confirmation and then schedules a
	 * RemoveSnapshotJob for the selected snapshot's version.
	 */
	private final class RemoveAction implements ITransAction, ISelectionChangedListener {
		private final TransPaintedCanvas group;
		private boolean enabled;
		private PackageSnapshot selected;

		public RemoveAction(TransPaintedCanvas group) {
			this.group = group;
		}

		@Override
		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, packageTimelineTabPage.getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16));
		}

		@Override
		public String getText() {
			return "Permanently remove selected snapshot";
		}

		@Override
		public void run(int x, int y) {
			IAdminDashboard dashboard = packageTimelineTabPage.getDashboard();
			if (TransMessageDialog.openConfirm(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), whoLabel.getShell(), "Confirm Snapshot Removal", "Are you sure you want to permanently delete the chosen snapshot?  Archived installers will be removed when the snapshot is deleted if it is not the current promotion.")) {
				RemovePackageSnapshotRequest request = new RemovePackageSnapshotRequest();
				request.setGuid(((DeliveryPackage)packageTimelineTabPage.getModelObject()).getId());
				request.setVersion(selected.getVersion());
				new RemoveSnapshotJob(request).schedule();
			}
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection ss = (IStructuredSelection) event.getSelection();
			selected = (PackageSnapshot) ss.getFirstElement();
			// Stored snapshots have a time above zero; the extra -1 entry and any time of zero
			// leave the action disabled.
			boolean newEnablement = selected != null && selected.getWhen() > 0;
			if (newEnablement != enabled) {
				enabled = newEnablement;
				group.redraw();
			}
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}
	}
	
	/**
	 * Sends one RemovePackageSnapshotRequest the same way as AddSnapshotJob, reporting failures to
	 * DeliveryErrorService and always returning OK_STATUS.
	 */
	public class RemoveSnapshotJob extends Job {
		
		private RemovePackageSnapshotRequest request;

		public RemoveSnapshotJob(RemovePackageSnapshotRequest request) {
			super("Remove snapshot");
			this.request = request;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			ITransProgressMonitor progressMonitor = packageTimelineTabPage.getDashboard().getProgressProvider().newProgressMonitor();
			progressMonitor.beginTask("Removing snapshot", 1);
			try {
				DeliveryWebServiceClient.getInstance().invoke(request);
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(IStatus.ERROR, -1, "An error occured while removing the snapshot", e, DeliveryErrorService.ErrorKind.ADMIN);
			} finally {
				progressMonitor.done();
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Forwards each selection event of the snapshot list to the tab, which reads the selection
	 * itself.
	 */
	final class SnapshotSelectionChangedListener implements ISelectionChangedListener {
		private final PackageTimelineSnapshotsTab tab;

		public SnapshotSelectionChangedListener(PackageTimelineSnapshotsTab tab) {
			this.tab = tab;
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			tab.snapshotSelectionChanged();
		}
	}

	public static class SnapshotsSorter extends ViewerSorter {

		// Highest version first
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			PackageSnapshot s1 = (PackageSnapshot) e1;
			PackageSnapshot s2 = (PackageSnapshot) e2;
			// Versions are parsed so segments compare as numbers: "1.10.0" sorts above "1.2.0",
			// whereas plain string order would put it below.
			Version v1 = Version.parseVersion(s1.getVersion());
			Version v2 = Version.parseVersion(s2.getVersion());
			return v2.compareTo(v1);
		}
	}

	/**
	 * Draws each list row with the snapshot label as title, a subtitle with time and promotion
	 * version, and an icon that tells stored snapshots from the extra entry.
	 */
	public class SnapshotsVisualization extends TitledItemTransTableVisualization<PackageSnapshot> {

		private final DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
		private final IAdminDashboard dashboard;
		private Font titleFont;

		public SnapshotsVisualization(IAdminDashboard dashboard) {
			super("snapshots", dashboard.getBranding(), ImageSize.SIZE_32x32.getX());
			this.dashboard = dashboard;
		}

		@Override
		protected String getTitle(PackageSnapshot snapshot) {
			return snapshot.getLabel();
		}

		@Override
		protected String getSubtitle(PackageSnapshot snapshot) {
			if (snapshot.getWhen() == -1) {
				// The extra entry has no time to show, so its subtitle asks for a snapshot of that
				// version instead.
				return "Take a snapshot to archive promotion " + snapshot.getVersion();
			}
			// {0} takes the short date and time, {1} the version, giving for instance "Taken on
			// <date>; promotion 2.1.0".
			String text = "Taken on {0}; promotion {1}";
			String when = format.format(new Date(snapshot.getWhen()));
			return MessageFormat.format(text, when, snapshot.getVersion());
		}

		@Override
		protected Image getImage(PackageSnapshot snapshot) {
			// Only a time above zero counts as a stored snapshot; every other row gets the
			// snapshot-able icon.
			if (snapshot.getWhen() > 0) {
				return Activator.getImage(ImageSize.SIZE_32x32, dashboard.getConfiguration().get(PackageDetailsKeys.HISTORY_SNAPSHOT_ICON_32));
			}
			return Activator.getImage(ImageSize.SIZE_32x32, dashboard.getConfiguration().get(PackageDetailsKeys.HISTORY_SNAPSHOTABLE_ICON_32));
		}

		@Override
		protected Font getTitleFont(PackageSnapshot element) {
			if (titleFont == null) {
				// Created on first use and then reused for every row's title.
				titleFont = dashboard.getToolkit().createManagedFont(viewer.getTable(), SWT.NORMAL, 1);
			}
			return titleFont;
		}
	}
}

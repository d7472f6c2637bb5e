/*
 * Builds a vertically tabbed history view for one delivery package, with tabs for live status,
 * optional snapshots, promotions and the full commit history. The constructor lays out an
 * explanation label and a tab folder, then populateTabs fills groupTabs, which setModelObject
 * walks so each tab re-reads the current package. Each tab builds its widgets in createContents
 * and calls its own populate once, and populate does nothing until those widgets exist and a
 * DeliveryPackage is set. The live and promotions tabs register with shared notification sources
 * when built, unregister when their body composite is disposed, and refresh through
 * Display.asyncExec on the SWT UI thread. The promotions tab parses the selected promotion's
 * metadata XML to list the software versions and workspace tasks it carries.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTabVerticalFolder;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Shows the delivery package timeline.
 */
public class PackageTimelineTabPage extends ModelObjectSectionContainer {

    /**
     * Root composite of the page, returned by getControl; LiveTab reaches the Display through it
     * and checks it for disposal before scheduling a refresh.
     */
    private TransComposite composite;
    
    /**
     * Tabs in display order, filled once by populateTabs at the end of the constructor; it is null
     * before that, which setModelObject checks.
     */
    private IGroupTab[] groupTabs;
    
    /**
     * Decides both whether the snapshots tab exists and which explanation text is shown; it is
     * final, so the tab count cannot change after construction.
     */
    private final boolean showSnapshot;

    /**
     * Constructor.
     * 
     * @param parentPage the parent delivery package details page
     * @param parent the SWT parent composite
     */
    public PackageTimelineTabPage(PackageDetailsPage parentPage, Composite parent) {
        // Delegates with showSnapshot set to true, so a page built this way has four tabs
        // including snapshots.
        this(parentPage, parent, true);
    }
    
    public PackageTimelineTabPage(PackageDetailsPage parentPage, Composite parent, boolean showSnapshot) {
        // The base container receives the parent page's dashboard; the dashboard field used for
        // branding and images throughout this class and its inner tabs is inherited from it.
        super(parentPage.getDashboard());
        this.showSnapshot = showSnapshot;

        // create top level composite
        this.composite = new TransComposite("historycomp", dashboard.getBranding(), parent);
        // Grabs spare space in both directions so the tab folder added below can fill the page
        // height.
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // A one-column layout with no margins, and with vertical spacing zeroed next, keeps the
        // padding strip and the folder flush against each other.
        GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        
        // create padding composite
        TransComposite paddingComposite = new TransComposite("padding", dashboard.getBranding(), composite);
        // Fills the width but does not grab extra height, which leaves all spare vertical space to
        // the tab folder.
        paddingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout paddingLayout = GridLayoutUtil.toGroupLayout(new GridLayout());
        paddingLayout.marginTop = 4;
        paddingComposite.setLayout(paddingLayout);
        
        // add label
        TransLabel explanationLabel = new TransLabel(dashboard.getBranding(), paddingComposite);
        
        // The empty value is always replaced by one of the two texts below; only the snapshot
        // variant mentions snapshots, so the description matches whether that tab is created.
        String description = "";
        if (showSnapshot) {
            description = "Explore the history for this package. Snapshots allow you to select previous "
                + "package versions for future installation. "
                + "Promotions displays a history of when software was made available to users. Full history "
                + "contains all commits and promotions, including change summaries for the package.";
        } else {
            description = "Explore the history for this package. "
                + "Promotions displays a history of when software was made available to users. Full history "
                + "contains all commits and promotions, including change summaries for the package.";
        }
        explanationLabel.setText(description);
        explanationLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // add the tab folder
        TransTabVerticalFolder historyFolder = new TransTabVerticalFolder("historytabs", dashboard.getBranding(), 24);
        historyFolder.setShowTopLine(true);
        // The folder's control is created under the root composite, so in the one-column layout it
        // sits below the padding strip with the label.
        historyFolder.createControls(composite);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        historyFolder.getControl().setLayoutData(layoutData);
        
        // populateTabs stores the array in groupTabs as a side effect and returns that same array,
        // so the folder and setModelObject share one set of tab instances.
        historyFolder.setTabs(populateTabs());
    }
    
    /**
     * Counts tabs before allocating so the array has no empty slots: 3 without snapshots, 4 with
     * them. The position counter keeps the order Live, Snapshots, Promotions, Full History; for
     * example with showSnapshot false, Promotions lands at index 1 and Full History at index 2.
     */
    private TransTabVerticalFolder.ITransTab[] populateTabs() {
        int count = 3;
        if (showSnapshot)
            count++;
        
        int pos = 0;
        groupTabs = new IGroupTab[count];
        groupTabs[pos++] = new LiveTab();
        if (showSnapshot)
            groupTabs[pos++] = new PackageTimelineSnapshotsTab(this);
        groupTabs[pos++] = new PromotionsTab();
        groupTabs[pos++] = new FullHistoryTab();
        return groupTabs;
    }

    /**
     * Returns the root composite built in the constructor; LiveTab calls this to find the display
     * it schedules refreshes on.
     */
    public Control getControl() {
        return composite;
    }

    /**
     * The base container takes the new model object first, so by the time each tab's populate
     * runs, getModelObject already returns the new value.
     */
    public void setModelObject(ModelObject modelObject) {
        super.setModelObject(modelObject);
        
        // populate the individual tabs
        if (groupTabs == null) {
            // Calls that arrive before the constructor has run populateTabs find groupTabs null
            // and only update the base container.
            return;
        }
        // Each tab's populate returns early while its widgets are not yet built, so tabs that have
        // never been shown are skipped by their own guards.
        for (IGroupTab tab : groupTabs) {
            tab.populate();
        }
    }

    /**
     * Exposes the inherited dashboard to callers holding this page, such as the snapshots tab,
     * which is constructed with this page.
     */
    public IAdminDashboard getDashboard() {
        return dashboard;
    }

    /**
     * The tab implementation for each folder.
     */
    interface IGroupTab extends TransTabVerticalFolder.ITransTab {
        
        /**
         * Populates the tab.
         */
        public void populate();
        
    }

    /**
     * Defines the live page.
     */
    private final class LiveTab implements IGroupTab, IInboundModelObjectsListener, IImmutableModelObjectListener<ImmutableModelObject> {

        @Override
        public String getTitle() {
            return "Live";
        }

        @Override
        public Font getFont() {
            return null;
        }

        @Override
        public Image getImage() {
            // The icon comes from the dashboard's image registry under a key specific to the live
            // tab.
            return dashboard.getImages().get(PackageDetailsKeys.HISTORY_TAB_LIVE_ICON);
        }

        /**
         * Builds two equal-width columns of sections, registers for change notifications, ties
         * unregistration to disposal of the body composite, and finally calls populate once.
         */
        @Override
        public Control createContents(TransComposite parent, ITransBackgroundContributor backgroundContributor) {
            // create master composite
            TransComposite mainComposite = new TransComposite("livebody", dashboard.getBranding(), parent);
            mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            // The true argument makes both columns of the grid equal width, so the left and right
            // section stacks split the tab evenly.
            GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true));
            mainComposite.setLayout(layout);

            // create left composite
            TransComposite firstComposite = new TransComposite("promotionleft", dashboard.getBranding(), mainComposite);
            firstComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            firstComposite.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));

            // add sections
            addTabSection(new PackageTimelineAvailabilitySection(dashboard), firstComposite);
            // Within the left column's one-column page layout, sections stack in the order added:
            // availability above changes.
            addTabSection(new PackageTimelineChangesSection(dashboard), firstComposite);

            // create right composite
            TransComposite secondComposite = new TransComposite("promotionright", dashboard.getBranding(), mainComposite);
            secondComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            secondComposite.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));

            // add sections
            addTabSection(new PackageTimelineStatusSection(dashboard), secondComposite);
            // The right column stacks status above problems in the same way as the left one.
            addTabSection(new PackageTimelineProblemsSection(dashboard), secondComposite);

            // listen for changes in the model object
            DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
            // Two sources are watched: the data service reports sets of added and removed inbound
            // objects, and the console root reports single changed objects; both paths end in
            // containsInterestingObject.
            AdminConsoleRoot.getRoot().addImmutableModelObjectListener(this);
            // Removing both listeners when the body is disposed stops the shared services from
            // calling into a tab whose widgets are gone and from keeping a reference to it.
            mainComposite.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    DeliveryDataService.getInstance().removeInboundModelObjectsListener(LiveTab.this);
                    AdminConsoleRoot.getRoot().removeImmutableModelObjectListener(LiveTab.this);
                }
            });

            // initialize the model for the first time
            populate();
            
            return mainComposite;
        }

        /**
         * Because the enclosing setModelObject calls populate on every tab, and the listener
         * refresh below calls setModelObject again, this empty body lets those refreshes pass
         * through without extra work.
         */
        @Override
        public void populate() {
            // nothing to do, we listen for changes to events that will affect the model object
            // see the IInboundModelObjectsListener method below
        }
        
        /**
         * A matching promotion in either set triggers one refresh; the || short-circuits, so the
         * removed set is not scanned once the added set matches.
         */
        @Override
        public void receivedInboundModelChanges(Set<ModelObject> added, Set<ModelObject> removed) {
            // if we have new or removed inbound promotions, update the result
            if (containsInterestingObject(added) || containsInterestingObject(removed)) {
                refreshModelObjectOnUIThread();
            }
        }
        
        /**
         * Returns true when any element is a PackagePromotion whose package ID equals the current
         * package's ID; other object types are ignored. It returns false when no package is set or
         * the set is empty. For example, a set holding a promotion for package "A" and some other
         * object returns true at the promotion when the current package's ID is "A".
         */
        private boolean containsInterestingObject(Set<? extends ModelObject> modelObjects) {
            DeliveryPackage deliveryPackage = (DeliveryPackage)getModelObject();
            if (deliveryPackage == null) {
                return false;
            }
            
            for (ModelObject mo : modelObjects) {
                if (mo instanceof PackagePromotion) {
                    PackagePromotion promotion = (PackagePromotion)mo;

                    // see if this promotion matches our package
                    if (deliveryPackage.getId().equals(promotion.getPackageID())) {
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        @Override
        public void modelReceivedInboundChanges(ImmutableModelObject changedObject) {
            // Wrapping the single changed object in a one-element set reuses the same promotion
            // test as the inbound set notifications.
            if (containsInterestingObject(Collections.singleton(changedObject))) {
                refreshModelObjectOnUIThread();
            }
        }

        /**
         * Schedules rather than runs the refresh, so it can be called from whichever thread
         * delivers the notification; the runnable executes later on the SWT UI thread.
         */
        protected void refreshModelObjectOnUIThread() {
            // getControl is the enclosing page's root composite; once it is disposed, asking it
            // for its display would throw, so the refresh is dropped.
            if (getControl() == null || getControl().isDisposed()) {
                return;
            }

            getControl().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // Re-applies the current model object through the enclosing page's
                    // setModelObject, which updates the base container and then repopulates every
                    // tab.
                    setModelObject(getModelObject());
                }
            });
        }
    }

    /**
     * Defines the full history page.
     */
    private final class FullHistoryTab implements IGroupTab {
        
        /**
         * These fields stay null until createContents; the versions section is shared with the
         * comments and details sections, which receive it in their constructors.
         */
        private PackageHistoryVersionsSection versionsSection;
        private PackageHistoryCommentsSection commentsSection;
        private PackageHistoryDetailsSection detailsSection;
        
        @Override
        public String getTitle() {
            return "Full History";
        }

        @Override
        public Font getFont() {
            return null;
        }

        @Override
        public Image getImage() {
            return dashboard.getImages().get(PackageDetailsKeys.HISTORY_TAB_FULL_HISTORY_ICON);
        }

        @Override
        public Control createContents(TransComposite parent, ITransBackgroundContributor backgroundContributor) {
            ITransBrandingProvider branding = dashboard.getBranding();

            TransComposite fullComposite = new TransComposite("fullbody", branding, parent);
            // Two columns that are not forced to equal width, with ten pixels of spacing between
            // the sections.
            GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false));
            layout.horizontalSpacing = 10;
            layout.verticalSpacing = 10;
            layout.marginTop = 0;
            layout.marginBottom = 2;
            fullComposite.setLayout(layout);

            // add section for commits
            versionsSection = new PackageHistoryVersionsSection(dashboard);
            // The versions section is created and given its controls first because the comments
            // and details sections below each take it as a constructor argument.
            versionsSection.createControls(fullComposite);

            // add sections for commit details
            commentsSection = new PackageHistoryCommentsSection(dashboard, versionsSection);
            commentsSection.createControls(fullComposite);

            detailsSection = new PackageHistoryDetailsSection(dashboard, versionsSection);
            detailsSection.createControls(fullComposite);
            
            // populate the sections
            populate();
            
            return fullComposite;
        }

        @Override
        public void populate() {
            // One null check covers all three sections, because createContents assigns them
            // together before calling populate.
            if (versionsSection == null) {
                return;
            }
            if (getModelObject() == null) {
                return;
            }
            // Any other model object type is ignored, which keeps the cast below valid.
            if (!(getModelObject() instanceof DeliveryPackage)) {
                return;
            }
            
            // custom population which does not create a new viewer
            // and updates the model object
            DeliveryPackage deliveryPackage = (DeliveryPackage)getModelObject();
            
            // All three sections receive the same package object.
            versionsSection.setModelObject(deliveryPackage);
            commentsSection.setModelObject(deliveryPackage);
            detailsSection.setModelObject(deliveryPackage);
        }
    }

    /**
     * Selects which columns to show for a promotion.
     */
    private enum PromotionsColumns {

        PROMOTION("Promotion"), 
        DATE("Date");

        /**
         * Header text returned through getColumnHeader by the promotions visualization.
         */
        private String header;

        private PromotionsColumns(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }
    }

    /**
     * Event listener for selection changes.
     */
    private final class PromotionSelectionChangedListener implements ISelectionChangedListener {
        
        /**
         * Holds the tab so selection events can be routed to promotionSelectionChanged.
         */
        private final PromotionsTab tab;
        
        public PromotionSelectionChangedListener(PromotionsTab tab) {
            this.tab = tab;
        }

        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            // The event itself is not inspected; promotionSelectionChanged reads the viewer's
            // current selection again.
            tab.promotionSelectionChanged();
        }
    }

    /**
     * Defines the promotions tab page.
     */
    private final class PromotionsTab implements IGroupTab, IOutgoingChangesListener {

        /**
         * Long date with a short time, used for the When and Installers built labels; the
         * promotions table has its own shorter format.
         */
        private final DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        
        /**
         * Version history of the current package, replaced on each populate and used by
         * promotionSelectionChanged to find the commit behind a promotion's VC version.
         */
        private History history;

        /**
         * Null until createContents builds it; populate and both list-change callbacks treat null
         * as the sign that this tab's widgets do not exist yet.
         */
        private TransTableViewer promotionsViewer;
        private TransGroup changesGroup;
        private PromotionChangesVisualization changesVisualization;

        private TransGroup detailsGroup;
        private TransLabel whoLabel;
        private TransLabel whenLabel;
        private TransLabel installersBuiltLabel;
        private TransText commentsText;
        
        /**
         * The software group shows one of three children through its stack layout: an empty
         * message, an error message or the table; the set...Active helpers switch between them.
         */
        private TransGroup softwareGroup;
        private StackLayout softwareStackLayout;
        private TransComposite softwareStackComposite;
        private TransComposite softwareEmptyComposite;
        private TransComposite softwareErrorComposite;
        private TransComposite softwareViewerComposite;
        private TransTableViewer softwareViewer;
        
        /**
         * The tasks group mirrors the software group with its own empty, error and table children
         * in a separate stack.
         */
        private TransGroup tasksGroup;
        private StackLayout tasksStackLayout;
        private TransComposite tasksStackComposite;
        private TransComposite tasksEmptyComposite;
        private TransComposite tasksErrorComposite;
        private TransComposite tasksViewerComposite;
        /**
         * Kept as a field so the parsed metadata package can be passed to it, which the NUMBER
         * column needs to number tasks.
         */
        private TasksVisualization tasksVisualization;
        private TransTableViewer tasksViewer;
        
        @Override
        public String getTitle() {
            return "Promotions";
        }

        @Override
        public Font getFont() {
            return null;
        }

        @Override
        public Image getImage() {
            return dashboard.getImages().get(PackageDetailsKeys.HISTORY_TAB_PROMOTIONS_ICON);
        }

        /**
         * Lays out two equal columns: the promotions list above the changes summary on the left,
         * and promotion details, software and tasks on the right. It then registers for outgoing
         * change notifications and populates once.
         */
        @Override
        public Control createContents(TransComposite parent, ITransBackgroundContributor backgroundContributor) {
            ITransBrandingProvider branding = dashboard.getBranding();

            // create master composite
            TransComposite promotionsBodyComposite = new TransComposite("promotionsbody", branding, parent);
            // The true argument gives both columns equal width; vertical spacing is zero while
            // horizontal spacing separates the columns by ten pixels.
            GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true));
            layout.horizontalSpacing = 10;
            layout.verticalSpacing = 0;
            layout.marginTop = 0;
            layout.marginBottom = 2;
            promotionsBodyComposite.setLayout(layout);

            // add promotions section - a list showing top level history (promotions)
            TransComposite firstComposite = new TransComposite("promotionsleft", branding, promotionsBodyComposite);
            firstComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            firstComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
            
            // add list of promotions
            TransGroup promotionsGroup = new TransGroup("promotionsgroup", dashboard.getBranding(), firstComposite);
            GridData promotionsSectionData = new GridData(SWT.FILL, SWT.FILL, true, true);
            // A small heightHint replaces the group's computed preferred height, so the grab flags
            // rather than the contents decide how spare height is shared among groups.
            promotionsSectionData.heightHint = 20;
            promotionsGroup.setLayoutData(promotionsSectionData);
            promotionsGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
            promotionsGroup.setText("Promotions");
            promotionsGroup.addAction(new DeliveryHelpAction(dashboard, AdminHelpLink.package_timeline_promotions_promotions));
            
            PromotionsVisualization promotionsViz = new PromotionsVisualization(dashboard.getBranding()); 
            promotionsViewer = promotionsViz.createViewer(promotionsGroup);
            
            GridData promotionsTableData = new GridData(SWT.FILL, SWT.FILL, true, true);
            // The table asks for a preferred height of 100 pixels inside its group, which still
            // fills and grabs the remaining space.
            promotionsTableData.heightHint = 100;
            promotionsViewer.getTable().setLayoutData(promotionsTableData);
            promotionsViewer.getTable().setBackgroundContributor(promotionsGroup);
            
            // set content provider and listen for selection changes
            promotionsViewer.setContentProvider(new ArrayContentProvider());
            // Every selection change is handed to promotionSelectionChanged through the listener
            // class defined above.
            promotionsViewer.addSelectionChangedListener(
                new PromotionSelectionChangedListener(this));

            // add summary of changes
            changesGroup = new TransGroup("promotionschanges", dashboard.getBranding(), firstComposite);
            GridData changesGroupLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
            changesGroupLayout.heightHint = 20;
            changesGroup.setLayoutData(changesGroupLayout);
            changesGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
            changesGroup.setText("Changes Since Previous Promotion");

            // The changes visualization is created in NORMAL mode; later updateChanges calls pass
            // it the changes group to redraw.
            changesVisualization = new PromotionChangesVisualization(dashboard, 
                PromotionChangesVisualization.PromotionChangesDisplayMode.NORMAL);
            changesVisualization.createControls(changesGroup);

            // add promotion details section
            TransComposite secondComposite = new TransComposite("changesright", branding, promotionsBodyComposite);
            secondComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            secondComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
            
            // add details group
            detailsGroup = new TransGroup("changesdetails", dashboard.getBranding(), secondComposite);
            GridData detailSectionData = new GridData(SWT.FILL, SWT.FILL, true, true);
            detailSectionData.heightHint = 20;
            detailsGroup.setLayoutData(detailSectionData);
            // Two unequal columns: captions on the left and values on the right, five pixels apart
            // vertically.
            GridLayout detailsLayout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(2, false));
            detailsLayout.verticalSpacing = 5;
            detailsGroup.setLayout(detailsLayout);
            detailsGroup.setText("Details of Promotion");
            detailsGroup.addAction(new DeliveryHelpAction(dashboard, AdminHelpLink.package_timeline_promotions_details));
            
            TransLabel whoPromotionLabel = new TransLabel(dashboard.getBranding(), detailsGroup);
            whoPromotionLabel.setText("Who:");
            whoPromotionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            whoPromotionLabel.setBackgroundContributor(detailsGroup);
            
            whoLabel = new TransLabel(dashboard.getBranding(), detailsGroup);
            GridData whoLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            // A widthHint of 40 stops long values from raising the preferred width of the column,
            // while grabbing still lets the label take the remaining width.
            whoLabelLayoutData.widthHint = 40;
            whoLabel.setLayoutData(whoLabelLayoutData);
            whoLabel.setBackgroundContributor(detailsGroup);
            
            TransLabel whenPromotionLabel = new TransLabel(dashboard.getBranding(), detailsGroup);
            whenPromotionLabel.setText("When:");
            whenPromotionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            whenPromotionLabel.setBackgroundContributor(detailsGroup);
            
            whenLabel = new TransLabel(dashboard.getBranding(), detailsGroup);
            GridData whenLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            whenLabelLayoutData.widthHint = 40;
            whenLabel.setLayoutData(whenLabelLayoutData);
            whenLabel.setBackgroundContributor(detailsGroup);
            
            TransLabel installersBuiltPromotionLabel = new TransLabel(dashboard.getBranding(), detailsGroup);
            installersBuiltPromotionLabel.setText("Installers built:");
            installersBuiltPromotionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            installersBuiltPromotionLabel.setBackgroundContributor(detailsGroup);
            
            installersBuiltLabel = new TransLabel(dashboard.getBranding(), detailsGroup);
            GridData installersLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            installersLabelLayoutData.widthHint = 40;
            installersBuiltLabel.setLayoutData(installersLabelLayoutData);
            installersBuiltLabel.setBackgroundContributor(detailsGroup);
            
            TransLabel commentsPromotionLabel = new TransLabel(dashboard.getBranding(), detailsGroup);
            commentsPromotionLabel.setText("Comments:");
            commentsPromotionLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
            commentsPromotionLabel.setBackgroundContributor(detailsGroup);
            
            // Read-only text that wraps and scrolls, because commit comments can be longer than
            // the 75-pixel preferred height set below.
            commentsText = new TransText("comments", dashboard.getBranding(), detailsGroup, 
                SWT.READ_ONLY | TransText.getStyleConstantsForAutoWrapWithScrolling());
            GridData commentsTextLayoutData = new GridData(SWT.FILL, SWT.TOP, true, true);
            commentsTextLayoutData.widthHint = 40;
            commentsTextLayoutData.heightHint = 75;
            commentsText.setLayoutData(commentsTextLayoutData);
            commentsText.setBackgroundContributor(detailsGroup);
            
            // add software group
            softwareGroup = new TransGroup("softwaregroup", dashboard.getBranding(), secondComposite);
            GridData softwareSectionData = new GridData(SWT.FILL, SWT.FILL, true, true);
            softwareSectionData.heightHint = 20;
            softwareGroup.setLayoutData(softwareSectionData);
            softwareGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
            softwareGroup.setText("Software Versions in Promotion");
            
            // Stack composite whose topControl decides which of the empty, error or table children
            // is visible.
            softwareStackComposite = new TransComposite("softwarestack", branding, softwareGroup);
            GridData stackCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            softwareStackComposite.setLayoutData(stackCompositeLayoutData);
            softwareStackLayout = new StackLayout();
            softwareStackComposite.setLayout(softwareStackLayout);
            
            // Shown when there is no promotion, when the promotion has no metadata file, or when
            // the metadata lists no software.
            softwareEmptyComposite = new TransComposite("empty", branding, softwareStackComposite);
            GridData noCommitsCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            softwareEmptyComposite.setLayoutData(noCommitsCompositeLayoutData);
            GridLayout emptyCompositeLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
            emptyCompositeLayout.marginWidth = 4;
            emptyCompositeLayout.marginHeight = 4;
            softwareEmptyComposite.setLayout(emptyCompositeLayout);
            softwareEmptyComposite.setBackgroundContributor(softwareGroup);
            
            TransLabel emptySoftwareLabel = new TransLabel(branding, softwareEmptyComposite);
            GridData emptySoftwareLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            emptySoftwareLabelLayoutData.widthHint = 50;
            emptySoftwareLabel.setLayoutData(emptySoftwareLabelLayoutData);
            emptySoftwareLabel.setText("No extra software has been set for this promotion");
            emptySoftwareLabel.setBackgroundContributor(softwareGroup);
            
            // Shown when the metadata file exists but could not be read or converted.
            softwareErrorComposite = new TransComposite("softwareerror", branding, softwareStackComposite);
            GridData errorCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            softwareErrorComposite.setLayoutData(errorCompositeLayoutData);
            GridLayout errorLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
            errorLayout.marginWidth = 4;
            errorLayout.marginHeight = 4;
            softwareErrorComposite.setLayout(errorLayout);
            
            TransLabel errorLabel = new TransLabel(branding, softwareErrorComposite);
            GridData errorLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            errorLabelLayoutData.widthHint = 50;
            errorLabel.setLayoutData(errorLabelLayoutData);
            errorLabel.setText("An error occurred while retrieving software for this promotion; check the log for more information");
            errorLabel.setBackgroundContributor(softwareGroup);
            
            // Holds the software table; shown only when the metadata yields at least one software
            // entry.
            softwareViewerComposite = new TransComposite("softwareviewer", branding, softwareStackComposite);
            GridData softwareViewerCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            softwareViewerComposite.setLayoutData(softwareViewerCompositeLayoutData);
            GridLayout softwareViewerLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
            softwareViewerComposite.setLayout(softwareViewerLayout);
            
            SoftwareVisualization softwareViz = new SoftwareVisualization(dashboard.getBranding()); 
            softwareViewer = softwareViz.createViewer(softwareViewerComposite);
            
            GridData softwareViewerData = new GridData(SWT.FILL, SWT.FILL, true, true);
            softwareViewerData.heightHint = 50;
            softwareViewer.getTable().setLayoutData(softwareViewerData);
            softwareViewer.getTable().setBackgroundContributor(softwareGroup);
            
            // set content provider
            softwareViewer.setContentProvider(new ArrayContentProvider());

            // add tasks group
            tasksGroup = new TransGroup("tasksgroup", dashboard.getBranding(), secondComposite);
            GridData taskSectionData = new GridData(SWT.FILL, SWT.FILL, true, true);
            taskSectionData.heightHint = 20;
            tasksGroup.setLayoutData(taskSectionData);
            tasksGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
            tasksGroup.setText("Workspace Tasks in Promotion");
            
            tasksStackComposite = new TransComposite("tasksstack", branding, tasksGroup);
            GridData tasksStackCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            tasksStackComposite.setLayoutData(tasksStackCompositeLayoutData);
            // Separate stack layout for tasks, so software and tasks can show different children,
            // such as an empty task list beside a filled software table.
            tasksStackLayout = new StackLayout();
            tasksStackComposite.setLayout(tasksStackLayout);
            
            tasksEmptyComposite = new TransComposite("empty", branding, tasksStackComposite);
            GridData emptyTasksCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            tasksEmptyComposite.setLayoutData(emptyTasksCompositeLayoutData);
            GridLayout emptyTaskCompositeLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
            emptyTaskCompositeLayout.marginWidth = 4;
            emptyTaskCompositeLayout.marginHeight = 4;
            tasksEmptyComposite.setLayout(emptyTaskCompositeLayout);
            tasksEmptyComposite.setBackgroundContributor(tasksGroup);
            
            TransLabel emptyTasksLabel = new TransLabel(branding, tasksEmptyComposite);
            GridData emptyTasksLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            emptyTasksLabelLayoutData.widthHint = 50;
            emptyTasksLabel.setLayoutData(emptyTasksLabelLayoutData);
            emptyTasksLabel.setText("No workspace tasks have been set for this promotion");
            emptyTasksLabel.setBackgroundContributor(tasksGroup);
            
            // Shown for tasks when the metadata file could not be read, alongside the software
            // error view.
            tasksErrorComposite = new TransComposite("taskserror", branding, tasksStackComposite);
            GridData errorTasksCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            tasksErrorComposite.setLayoutData(errorTasksCompositeLayoutData);
            GridLayout errorTaskLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
            errorTaskLayout.marginWidth = 4;
            errorTaskLayout.marginHeight = 4;
            tasksErrorComposite.setLayout(errorTaskLayout);
            
            TransLabel errorTasksLabel = new TransLabel(branding, tasksErrorComposite);
            GridData errorTasksLabelLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            errorTasksLabelLayoutData.widthHint = 50;
            errorTasksLabel.setLayoutData(errorTasksLabelLayoutData);
            errorTasksLabel.setText("An error occurred while retrieving workspace tasks for this promotion; check the log for more information");
            errorTasksLabel.setBackgroundContributor(tasksGroup);
            
            tasksViewerComposite = new TransComposite("tasksviewer", branding, tasksStackComposite);
            GridData tasksViewerCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            tasksViewerComposite.setLayoutData(tasksViewerCompositeLayoutData);
            GridLayout tasksViewerLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
            tasksViewerComposite.setLayout(tasksViewerLayout);
            
            // The visualization instance is kept in the field, unlike the software one, because
            // its NUMBER column reads the package set through setBdp.
            tasksVisualization = new TasksVisualization(dashboard.getBranding()); 
            tasksViewer = tasksVisualization.createViewer(tasksViewerComposite);
            
            GridData tasksViewerData = new GridData(SWT.FILL, SWT.FILL, true, true);
            tasksViewerData.heightHint = 50;
            tasksViewer.getTable().setLayoutData(tasksViewerData);
            tasksViewer.getTable().setBackgroundContributor(tasksGroup);
            
            // set content provider
            tasksViewer.setContentProvider(new ArrayContentProvider());
            
            // listen for new promotions
            AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
            // Unregisters from the console root when the body is disposed, so the root stops
            // calling populate on a disposed tab.
            promotionsBodyComposite.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    AdminConsoleRoot.getRoot().removeOutgoingChangesListener(PromotionsTab.this);
                }
            });
            
            // populate the viewer
            populate();
            
            return promotionsBodyComposite;
        }

        /**
         * Loads the package's history and promotions, shows the promotions, and then either clears
         * the details or selects the newest promotion.
         */
        @Override
        public void populate() {
            if (promotionsViewer == null) {
                return;
            }
            if (getModelObject() == null) {
                return;
            }
            if (!(getModelObject() instanceof DeliveryPackage)) {
                return;
            }
            
            // custom population which does not create a new viewer
            // and updates the model object
            DeliveryPackage deliveryPackage = (DeliveryPackage)getModelObject();
            // history must be assigned before the selection below, since promotionSelectionChanged
            // reads it to look up the commit.
            this.history = DeliveryDataService.getInstance().getVersionHistoryFor(deliveryPackage);
            // A SortedSet, so last returns the greatest promotion in PackagePromotion's own
            // ordering.
            SortedSet<PackagePromotion> promotions = AdminConsoleRoot.getRoot().getPackagePromotions(deliveryPackage);
            promotionsViewer.setInput(promotions);
            
            // With no promotions the labels are cleared and both stacks show their empty message;
            // otherwise the last promotion of the sorted set is selected.
            if (promotions.isEmpty()) {
                resetForNoPromotion();
            } else {
                // select the last element
                IStructuredSelection lastPromotion = new StructuredSelection(promotions.last());
                promotionsViewer.setSelection(lastPromotion);
            }
        }
        
        /**
         * Fills the changes summary, details labels, software table and tasks table from the first
         * selected promotion; any further selected elements are ignored.
         */
        protected void promotionSelectionChanged() {
            if (promotionsViewer == null) {
                resetForNoPromotion();
                return;
            }
            
            IStructuredSelection selection = (IStructuredSelection)promotionsViewer.getSelection();
            // A null or empty selection clears the right-hand side in the same way as having no
            // promotions at all.
            if (selection == null || selection.isEmpty()) {
                resetForNoPromotion();
                return;
            }
            
            PackagePromotion promotion = (PackagePromotion)selection.getFirstElement();
            
            // update the changes group
            DeliveryPackage deliveryPackage = (DeliveryPackage)getModelObject();
            // Passing the promotion with its package lets the changes visualization show what
            // changed since the previous promotion.
            changesVisualization.updateChanges(promotion, deliveryPackage, changesGroup);
            
            // look up the commit for the promotion
            Commit commit = history.getVersion(promotion.getPackageVCVersion());
            // A promotion whose VC version is not in the history yields no commit; author and,
            // below, comment then show as empty strings.
            String author = commit == null ? "" : commit.getUserId();
            whoLabel.setText(author);
            // The finish time is passed to Date as a long, so it is read as milliseconds since the
            // epoch.
            whenLabel.setText(format.format(new Date(promotion.getPromotionFinishedAt())));
            
            // Only values above zero count as a build time; for example 0 shows "Never built".
            if (promotion.getInstallersBuiltOn() > 0) {
                installersBuiltLabel.setText(format.format(new Date(promotion.getInstallersBuiltOn())));
            } else {
                installersBuiltLabel.setText("Never built");
            }
            
            String comment = commit == null ? "" : commit.getComment();
            commentsText.setText(comment);
            
            // Relayout both recursively and with flushed caches, because the new label and comment
            // texts change the preferred sizes.
            detailsGroup.layout(true, true);
            
            // read metadata
            File metadataFile = promotion.getContentProvider().getFileFor("site/metadata.xml");
            // The path is resolved through the promotion's content provider; a null result and a
            // file that does not exist both mean there is nothing to list, so both stacks show the
            // empty message and viewers and task numbering are cleared before returning.
            if (metadataFile == null || !metadataFile.exists()) {
                // no metadata stored in promotion so the package has no tasks or software
                setSoftwareEmptyCompositeActive();
                setTasksEmptyCompositeActive();
                tasksVisualization.setBdp(null);
                softwareViewer.setInput(null);
                tasksViewer.setInput(null);
                return;
            }
            
            // Stays null if any step of reading fails, which selects the error views below.
            BundledDeliveryPackage bdp = null;
            
            try {
                // The buffered file stream is closed in the finally block whether or not parsing
                // succeeds.
                InputStream in = new BufferedInputStream(new FileInputStream(metadataFile));
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // do not resolve external entities from the metadata
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    // Parameter entities are turned off as well, and entity references are left
                    // unexpanded instead of being replaced by their text.
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // Wrapping the stream in a UTF-8 reader hands the parser characters, so the
                    // charset is fixed to UTF-8 rather than taken from the XML declaration.
                    Document metadataDoc = db.parse(new InputSource(new InputStreamReader(in, "UTF-8"))); 
                    Element metadata = metadataDoc.getDocumentElement();

                    // The root element of the metadata document is converted into the bundled
                    // package model used by both tables.
                    bdp = BundledDeliveryPackage.fromXML(metadata);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Any exception from opening, parsing or converting is logged as a warning with
                // the file path and leaves bdp null.
                DeliveryLog.admin().log(Level.WARNING, "Could not read the delivery package from: " + metadataFile.getAbsolutePath(), e);
            }
            
            if (bdp == null) {
                // One metadata file feeds both tables, so a failure switches both stacks to their
                // error message at once.
                setErrorCompositesActive();
                tasksVisualization.setBdp(null);
                return;
            }
            
            // collect all software for the package
            Collection<BundledDeliveryPackageVersionSoftware> softwareInPackage = collectSoftware(bdp);
            // collectSoftware returns null when the metadata has no versions list and an empty set
            // when no version carries software; both show the empty message.
            if (softwareInPackage == null || softwareInPackage.isEmpty()) {
                setSoftwareEmptyCompositeActive();
            } else {
                setSoftwareViewerCompositeActive();
            }
            
            // load tasks
            List<BundledDeliveryPackageWorkspaceTask> tasks = bdp.getTasks();
            // A null or empty task list shows the empty message; otherwise the tasks table is
            // brought to the front.
            if (tasks == null || tasks.isEmpty()) {
                setTasksEmptyCompositeActive();
            } else {
                setTasksViewerCompositeActive();
            }
            
            // set the input for the viewers
            tasksVisualization.setBdp(bdp);
            softwareViewer.setInput(softwareInPackage);
            // setBdp ran just before the inputs were set, so when the tasks viewer builds its rows
            // the NUMBER column can find each task's position in this package's task list.
            tasksViewer.setInput(tasks);
        }
        
        /**
         * Switches both stacks together; each change of topControl is followed by a relayout of
         * its stack composite.
         */
        private void setErrorCompositesActive() {
            softwareStackLayout.topControl = softwareErrorComposite;
            // A StackLayout only shows a newly assigned topControl once the composite is laid out
            // again.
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
         * Merges the software of every version into one set, so software listed by several
         * versions appears once according to its equals and hashCode. For example, versions with
         * {x, y} and {y, z} give {x, y, z}. Versions without a software list are skipped; a
         * missing versions list returns null.
         */
        private Collection<BundledDeliveryPackageVersionSoftware> collectSoftware(BundledDeliveryPackage bdp) {
            if (bdp.getVersions() == null) {
                return null;
            }

            Set<BundledDeliveryPackageVersionSoftware> softwareInPackage = new HashSet<BundledDeliveryPackageVersionSoftware>();
            for (BundledDeliveryPackageVersion version : bdp.getVersions()) {
                if (version.getSoftware() != null) {
                    softwareInPackage.addAll(version.getSoftware());
                }
            }
            
            return softwareInPackage;
        }
        
        /**
         * Clears everything that depends on a selected promotion: the changes summary gets a null
         * promotion, the detail labels become empty, both stacks show their empty message, and the
         * viewers and task numbering are cleared.
         */
        private void resetForNoPromotion() {
            // update the changes group
            DeliveryPackage deliveryPackage = (DeliveryPackage)getModelObject();
            // Passing null as the promotion lets the changes visualization show its own
            // no-promotion state for the package.
            changesVisualization.updateChanges(null, deliveryPackage, changesGroup);
            
            whoLabel.setText("");
            whenLabel.setText("");
            installersBuiltLabel.setText("");
            commentsText.setText("");
            detailsGroup.layout(true, true);
            
            setSoftwareEmptyCompositeActive();
            setTasksEmptyCompositeActive();
            tasksVisualization.setBdp(null);
            softwareViewer.setInput(null);
            tasksViewer.setInput(null);
        }

        /**
         * Any change to the outgoing list re-runs populate on the UI thread, reloading the
         * promotions and reselecting the newest; the changed objects themselves are not inspected.
         */
        @Override
        public void outgoingObjectsListChanged(Set<VersionedModelObject> modelObjects) {
            if (promotionsViewer == null) {
                return;
            }
            // Checked before getDisplay, since a disposed table can no longer supply its display.
            if (promotionsViewer.getTable().isDisposed()) {
                return;
            }
            
            promotionsViewer.getTable().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    populate();
                }
            });
        }

        /**
         * Changes to the promotable list are handled exactly like outgoing list changes: a full
         * repopulate scheduled on the UI thread.
         */
        @Override
        public void promotableObjectsListChanged(Set<VersionedModelObject> modelObjects) {
            if (promotionsViewer == null) {
                return;
            }
            if (promotionsViewer.getTable().isDisposed()) {
                return;
            }
            
            promotionsViewer.getTable().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    populate();
                }
            });
        }

        /**
         * Updates to a single outgoing object do not change the promotion list, so no refresh is
         * scheduled.
         */
        @Override
        public void outgoingObjectUpdatedAgain(VersionedModelObject modelObject) {
            // nothing to do
        }
    }

    /**
     * Defines how promotions are displayed.
     */
    private final class PromotionsVisualization extends TraditionalTransTableVisualization<PackagePromotion, PromotionsColumns> {

        /**
         * Short date and short time for the table's Date column, keeping rows narrower than the
         * long format used in the details group.
         */
        private final DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        public PromotionsVisualization(ITransBrandingProvider branding) {
            super("promotions", branding, PromotionsColumns.class);
        }

        /**
         * The PROMOTION column shows the package VC version string of the promotion, the same
         * value used to look up its commit.
         */
        @Override
        protected String getText(PackagePromotion promotion, PromotionsColumns columns) {
            String text = "";
            switch (columns) {
                case PROMOTION:
                    text = promotion.getPackageVCVersion();
                    break;
                case DATE:
                    text = format.format(new Date(promotion.getPromotionFinishedAt()));
                    break;
            }
            return text;
        }
        
        /**
         * Reverses PackagePromotion's natural order: for promotions p1 before p2, compare(p1, p2)
         * returns p2.compareTo(p1), so p2 ranks first here while it is last in the sorted set
         * given as input.
         */
        @Override
        protected int compare(PackagePromotion promotion1, PackagePromotion promotion2) {
            // reverse of the natural order
            return promotion2.compareTo(promotion1);
        }

        /**
         * Weights 30 and 70 split the table width 30% to 70%; the fallback after the switch is
         * reached by no constant of this enum.
         */
        @Override
        protected ColumnLayoutData getColumnLayoutData(PromotionsColumns columns, TransTableViewer viewer) {
            switch (columns) {
                case PROMOTION:
                    return new ColumnWeightData(30);
                case DATE:
                    return new ColumnWeightData(70);
            }
            return new ColumnWeightData(100);
        }

        @Override
        protected String getColumnHeader(PromotionsColumns columns) {
            return columns.getHeader();
        }
    }
    
    /**
     * Selects which columns to show for a package software element.
     */
    private enum SoftwareColumns {
        SOFTWARE("Included software"), 
        VERSION("Version");

        /**
         * Header text returned through getColumnHeader by the software visualization.
         */
        private String header;

        private SoftwareColumns(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }
    }
    
    /**
     * Defines how software is displayed in the package.
     */
    final class SoftwareVisualization extends TraditionalTransTableVisualization<BundledDeliveryPackageVersionSoftware, SoftwareColumns> {

        /**
         * Registers the SoftwareColumns enum, whose constants supply the columns and their
         * headers.
         */
        public SoftwareVisualization(ITransBrandingProvider branding) {
            super("software", branding, SoftwareColumns.class);
        }
        
        @Override
        protected String getText(BundledDeliveryPackageVersionSoftware element, SoftwareColumns column) {
            String text = "";
            switch (column) {
                case SOFTWARE:
                    // A null or empty title falls back to the software ID; for example, an entry
                    // with title "" and some ID shows that ID.
                    if (element.getTitle() == null || element.getTitle().length() <= 0) {
                        text = element.getId();
                    } else {
                        text = element.getTitle();
                    }
                    break;
                case VERSION:
                    // The version object's toString supplies the text of the Version column.
                    text = element.getVersion().toString();
                    break;
            }
            return text;
        }
        
        @Override
        protected int compare(BundledDeliveryPackageVersionSoftware element1, BundledDeliveryPackageVersionSoftware element2) {
            // Uses the software entries' own natural order.
            return element1.compareTo(element2);
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData(SoftwareColumns column, TransTableViewer viewer) {
            switch (column) {
                case SOFTWARE:
                    // Both columns get a weight of 50, splitting the table width evenly between
                    // name and version.
                    return new ColumnWeightData(50);
                case VERSION:
                    return new ColumnWeightData(50);
            }
            return new ColumnWeightData(100);
        }

        @Override
        protected String getColumnHeader(SoftwareColumns column) {
            return column.getHeader();
        }
    }
    
    /**
     * Selects which columns to show for a package task.
     */
    private enum TasksColumns {
        NUMBER("#"), 
        FILE_NAME("File name"), 
        TYPE("Type");

        private String header;

        private TasksColumns(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }
    }
    
    /**
     * Defines how tasks are displayed in the package.
     */
    final class TasksVisualization extends TraditionalTransTableVisualization<BundledDeliveryPackageWorkspaceTask, TasksColumns> {
        
        /**
         * Package whose task list the NUMBER column indexes into; null makes every number blank.
         */
        private BundledDeliveryPackage bdp;

        public TasksVisualization(ITransBrandingProvider branding) {
            super("tasks", branding, TasksColumns.class);
        }
        
        @Override
        protected String getText(BundledDeliveryPackageWorkspaceTask element, TasksColumns column) {
            String text = "";
            switch (column) {
                case NUMBER:
                    // Numbers are one-based positions in the package's task list: the task at
                    // index 2 shows "3". indexOf uses equals, so a task equal to an earlier one
                    // shows the earlier number, and a task absent from the list gives -1 + 1 and
                    // shows "0".
                    text = (bdp != null && bdp.getTasks() != null) ? new Integer((bdp.getTasks().indexOf(element) + 1)).toString() : "";
                    break;
                case FILE_NAME:
                    text = element.getFilename(); 
                    break;
                case TYPE:
                    text = getLabelForType(element.getTaskType());
                    break;
            }
            return text;
        }
        
        /**
         * Maps each task type to its display label; a constant not listed here gets an empty
         * string.
         */
        private String getLabelForType(BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType type) {
            switch (type) {
                case PROJECT_SET: return "Eclipse project set";
                case PREFERENCES: return "Eclipse preferences";
                case UNKNOWN: return "Custom task";
                case ARBITRARY_FILE: return "Arbitrary file";
                case CLASS: return "Java task";
                case GIT_PROJECTS: return "Git projects";
                case TARGET_PLATFORM: return "Target platform";
            }
            
            return "";
        }
        
        @Override
        protected int compare(BundledDeliveryPackageWorkspaceTask element1, BundledDeliveryPackageWorkspaceTask element2) {
            // Reports every pair as equal, so no comparison reorders the tasks relative to each
            // other.
            return 0; // keep in order provided
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData(TasksColumns column, TransTableViewer viewer) {
            switch (column) {
                case NUMBER:
                    // Weights 5, 55 and 40 add up to 100, giving the number column a narrow share
                    // and the file name the widest.
                    return new ColumnWeightData(5);
                case FILE_NAME:
                    return new ColumnWeightData(55);
                case TYPE:
                    return new ColumnWeightData(40);
            }
            return new ColumnWeightData(100);
        }

        @Override
        protected String getColumnHeader(TasksColumns column) {
            return column.getHeader();
        }

        /**
         * PromotionsTab sets the parsed metadata package here before setting the tasks input, and
         * null whenever no tasks are shown.
         */
        protected void setBdp(BundledDeliveryPackage bdp) {
            this.bdp = bdp;
        }
    }
}

/*
 * Manages a marketplace's software catalog as two trees: software available in the catalog and
 * software not available. Actions move items between the trees, mark items as featured, and toggle
 * the catalog's auto-include and auto-fill settings. Which tree shows an item is decided by
 * CatalogInclusionViewFilter from the catalog's mode and its single set of entries, so every move
 * edits that one set rather than two lists. Each edit is an IApplyModelChanges object whose apply
 * method mutates the MarketplaceCatalog and returns it as the changed object. doCreateControls
 * must run first, because the trees, checkboxes and decorator it builds are used everywhere else;
 * it also subscribes the section to inbound model changes until the available group is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftwareMetadata;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.MarketplaceAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.BrowseExtraSoftwareVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IPackageSoftwareSelector;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ExposedIUsContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ExposedIUsLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

/**
 * Acts as an IInboundModelObjectsListener as well as a versioned-object section, and
 * getModelObject returns the Marketplace being edited.
 */
public class MarketplaceCatalogSoftwareSection extends
        ConsoleVersionedModelObjectSection<Marketplace> implements
        IInboundModelObjectsListener {

    /**
     * Label of the synthetic root node prepended to the available tree. The content, label and
     * comparator code compare elements to it with ==, so only this exact String instance is
     * recognized as that node.
     */
    private static final String FEATURED = "Featured Software";
    /**
     * Placeholder child shown under the featured node when the catalog has no manually featured
     * software; it is also matched by identity.
     */
    private static final String NO_MANUALLY_FEATURED_SOFTWARE = "No manually featured software";

    private final IAdminDashboard dashboard;
    private TransCheckbox autoIncludeNewSoftware;
    private IncludedSoftwareVisualization includedSoftwareCatalog;
    private TransGroup notAvailableGroup;
    private ExcludedSoftwareVisualization excludedSoftwareCatalog;
    /**
     * Outside listeners notified by CatalogSoftwareChangeListener whenever the selection in the
     * available tree changes.
     */
    private List<IMarketplaceCatalogSelectionChangeListener> selectionChangeListeners = new ArrayList<IMarketplaceCatalogSelectionChangeListener>();
    private CatalogSoftwareChangeListener catalogSelectionChangedListener;
    private TransCheckbox autofillCheckbox;
    /**
     * Warning decoration on the auto-fill checkbox. It is hidden at creation and then shown or
     * hidden by validateFeaturedSoftware.
     */
    private ControlDecoration autofilDecorator;
    private TransGroup availableGroup;

    public MarketplaceCatalogSoftwareSection(
            IAdminDashboard dashboard) {
        super(dashboard);
        this.dashboard = dashboard;
    }

    /**
     * Builds both groups in parent, each with a tree, a checkbox and actions, then registers for
     * inbound model changes. It returns parent itself rather than a new composite.
     */
    @Override
    protected Control doCreateControls(Composite parent) {
        this.availableGroup = new TransGroup("availablegroup",
                getDashboard().getBranding(), parent);
        availableGroup
                .setAccessControl(new MarketplaceAccessControl());
        GridData groupLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Both groups get the same fixed height hint and fill the space they are given.
        groupLayoutData.heightHint = 253;
        availableGroup.setLayoutData(groupLayoutData);
        GridLayout groupLayout = GridLayoutUtil.toGroupLayout(new GridLayout(1,
                false));
        // Rows are packed tighter on macOS, 2 pixels apart instead of 5.
        groupLayout.verticalSpacing = "macosx"
                .equals(Platform.getOS()) ? 2 : 5;
        availableGroup.setLayout(groupLayout);
        availableGroup.setText("Software Available in Catalog");

        FeatueSoftwareAction featureAction = new FeatueSoftwareAction();
        availableGroup.addAction(featureAction);
        UnfeatureSoftwareAction unfeatureAction = new UnfeatureSoftwareAction();
        availableGroup.addAction(unfeatureAction);
        availableGroup.addAction(new TransSeparator());

        // The available tree's move action uses EXCLUDE_ITEMS_IN_SET, meaning items picked here
        // are taken out of the catalog; CatalogSelectionApplication maps that direction onto the
        // catalog's current mode.
        includedSoftwareCatalog = new IncludedSoftwareVisualization(dashboard,
                new CatalogSelectionAction(
                        SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET));
        includedSoftwareCatalog.createControls(availableGroup, null);
        // The INCLUDE_ITEMS_IN_SET filter keeps only items the catalog currently makes available.
        // The not-available tree uses the opposite filter mode, so the two filters are
        // complementary for either catalog mode.
        includedSoftwareCatalog
                .setSecondaryFilter(new CatalogInclusionViewFilter(
                        SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET));
        
        // Forwards selection in the available tree to the listeners registered with
        // addSelectionChangedListener.
        catalogSelectionChangedListener = new CatalogSoftwareChangeListener();
        includedSoftwareCatalog.getTreeViewer().addSelectionChangedListener(catalogSelectionChangedListener);

        autofillCheckbox = new TransCheckbox("autofill", dashboard
                .getBranding(), availableGroup);
        autofillCheckbox
                .setText("Auto-fill featured software list if needed");
        autofillCheckbox
                .setBackgroundContributor(availableGroup);
        // The decoration sits at the checkbox's top-left corner and stays hidden until validation
        // finds a problem.
        autofilDecorator = new ControlDecoration(autofillCheckbox, SWT.TOP
                | SWT.LEFT);
        // AutofillChange runs when the checkbox is toggled, through the base class's applying
        // listener.
        addApplyingSelectionListener(autofillCheckbox,
                new AutofillChange());
        autofilDecorator.hide();

        // Adds bulk removal to the available group. The feature actions also listen to this tree,
        // so their enablement follows its selection.
        availableGroup.addAction(new CatalogSelectAllAction(
                SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET));
        includedSoftwareCatalog.getTreeViewer().addSelectionChangedListener(
                featureAction);
        includedSoftwareCatalog.getTreeViewer().addSelectionChangedListener(
                unfeatureAction);

        notAvailableGroup = new TransGroup("notavailablegroup",
                getDashboard().getBranding(), parent);
        groupLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        groupLayoutData.heightHint = 253;
        notAvailableGroup.setLayoutData(groupLayoutData);
        notAvailableGroup
                .setAccessControl(new MarketplaceAccessControl());
        groupLayout = GridLayoutUtil.toGroupLayout(new GridLayout(1, false));
        groupLayout.verticalSpacing = "macosx"
                .equals(Platform.getOS()) ? 2 : 5;
        notAvailableGroup.setLayout(groupLayout);
        notAvailableGroup.setText("Software Not Available");

        // Mirror of the available tree: its move action uses INCLUDE_ITEMS_IN_SET so picked items
        // are put into the catalog, and its filter keeps the items the catalog leaves out.
        excludedSoftwareCatalog = new ExcludedSoftwareVisualization(dashboard,
                new CatalogSelectionAction(
                        SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET));
        excludedSoftwareCatalog.createControls(notAvailableGroup, null);
        excludedSoftwareCatalog
                .setSecondaryFilter(new CatalogInclusionViewFilter(
                        SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET));

        // Checked means the catalog runs in EXCLUDE_ITEMS_IN_SET mode, where any software not in
        // the set, newly added software included, is available. modelChanged keeps this checkbox
        // in step with the model.
        autoIncludeNewSoftware = new TransCheckbox("autoincludesoftware",
                dashboard.getBranding(), notAvailableGroup);
        autoIncludeNewSoftware.setText("Include new software automatically");
        autoIncludeNewSoftware.setBackgroundContributor(notAvailableGroup);
        addApplyingSelectionListener(autoIncludeNewSoftware,
                new AutoIncludeNewSoftwareChange());

        notAvailableGroup.addAction(new CatalogSelectAllAction(
                SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET));

        availableGroup.addAction(new TransSeparator());
        availableGroup.addAction(new DeliveryHelpAction(getDashboard(),
                AdminHelpLink.marketplace_software));
        notAvailableGroup.addAction(new DeliveryHelpAction(getDashboard(),
                AdminHelpLink.marketplace_software));

        // The registration lasts as long as the available group. The dispose listener below
        // removes it, so the data service stops calling a section whose widgets are gone.
        DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
        availableGroup.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                DeliveryDataService.getInstance().removeInboundModelObjectsListener(MarketplaceCatalogSoftwareSection.this);
            }
        });
        return parent;
    }

    /**
     * Reads the selection from the tree rather than from the event and uses only its first
     * element. An exposed item is mapped to its catalog entry and passed on with it. Anything
     * else, such as the featured node, a pack or an empty selection, is reported as (null, null)
     * so listeners can clear their state.
     */
    private final class CatalogSoftwareChangeListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            IStructuredSelection s = (IStructuredSelection) includedSoftwareCatalog.getTreeViewer().getSelection();
            Object element = s.getFirstElement();
            if (element instanceof ExposedSoftware || element instanceof ExposedIU) {
                MarketplaceCatalogSoftware catalogSoftware = mapToCatalogEntry((ModelObject) s.getFirstElement());
                for (IMarketplaceCatalogSelectionChangeListener l : selectionChangeListeners) {
                    l.selectionChanged((ModelObject) element, catalogSoftware);
                }
            } else {
                for (IMarketplaceCatalogSelectionChangeListener l : selectionChangeListeners) {
                    l.selectionChanged(null, null);
                }
            }
        }
    }

    /**
     * Listeners are called in the order they were added.
     */
    public void addSelectionChangedListener(IMarketplaceCatalogSelectionChangeListener listener) {
        this.selectionChangeListeners.add(listener);
    }

    /**
     * Reloads once if any of the updated objects is a MarketplaceCatalog, however many there are;
     * other model objects are ignored here.
     */
    @Override
    protected void modelUpdated(ModelObject... modelObjects) {
        for (ModelObject mo : modelObjects) {
            if (mo instanceof MarketplaceCatalog) {
                modelChanged();
                return;
            }
        }
    }

    /**
     * Does nothing until a marketplace is set. Otherwise it reloads both trees, derives both
     * checkboxes from the catalog and revalidates the featured list.
     */
    @Override
    protected void modelChanged() {
        Marketplace marketplace = getModelObject();
        if (marketplace == null)
            return;
        includedSoftwareCatalog.setInput(marketplace);
        excludedSoftwareCatalog.setInput(marketplace);
        // The auto-include checkbox has no stored flag of its own; it mirrors the catalog mode and
        // is checked for EXCLUDE_ITEMS_IN_SET.
        if (SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET == marketplace
                .getCatalog().getMode()) {
            autoIncludeNewSoftware.setSelection(true);
        } else {
            autoIncludeNewSoftware.setSelection(false);
        }
        autofillCheckbox.setSelection(marketplace.getCatalog()
                .shouldAutoFillFeaturedList());
        // Setting the current selection again after the new input lets the viewer match it against
        // the reloaded elements and fire a selection change. The feature actions and outside
        // listeners then reflect the new model.
        ISelection s = includedSoftwareCatalog.getTreeViewer().getSelection();
        includedSoftwareCatalog.getTreeViewer().setSelection(s);
        checkErrors();
        validateFeaturedSoftware();
    }

    public void checkErrors() {
    }

    /**
     * Decides which of the two trees shows an element. Each exposed item is mapped to a catalog
     * entry and tested for membership in the catalog's set. Being in the set means included under
     * INCLUDE_ITEMS_IN_SET and excluded under EXCLUDE_ITEMS_IN_SET. An item passes when its
     * membership, this filter's mode and the catalog mode line up as traced below.
     */
    private final class CatalogInclusionViewFilter extends ViewerFilter {
        private SecureCatalogSoftwareSetMode filterMode;

        public CatalogInclusionViewFilter(SecureCatalogSoftwareSetMode mode) {
            this.filterMode = mode;
        }

        @Override
        public boolean select(Viewer viewer,
                Object parentElement, Object element) {
            // A pack is judged by its last version, so a pack whose latest version exposes nothing
            // is hidden even if older versions do expose software.
            if (element instanceof SoftwarePack) {
                element = ((SoftwarePack) element).getVersions().last();
            }

            if (element instanceof SoftwarePackVersion) {
                SoftwarePackVersion version = (SoftwarePackVersion) element;
                if (version.getExposedSoftware() == null
                        || version.getExposedSoftware().getSoftware() == null
                        || version.getExposedSoftware().getSoftware()
                                .isEmpty()) {
                    /* if 2 level software packs have no exposed software, do not show them at all */
                    return false;
                }
            }

            // With no catalog, everything counts as available: the available tree shows all items
            // and the not-available tree shows none.
            MarketplaceCatalog catalog = getModelObject().getCatalog();
            if (catalog == null) {
                if (filterMode == SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET) {
                    return true;
                }
                return false;
            }

            MarketplaceCatalogSoftware entry = null;
            if (element instanceof ExposedIU) {
                entry = mapToCatalogEntry((ModelObject) element);
            }
            if (element instanceof ExposedSoftware) {
                entry = mapToCatalogEntry((ModelObject) element);
            }

            // Example: catalog mode INCLUDE_ITEMS_IN_SET with set {A}. For A, match is true, so
            // the available filter (INCLUDE) returns true and the not-available filter (EXCLUDE)
            // returns false. For B, match is false, so the available filter returns false, because
            // its mode equals the catalog's, and the not-available filter returns true. Switching
            // the catalog to EXCLUDE_ITEMS_IN_SET with the same set swaps both results.
            if (entry != null) {
                // A null set is treated as empty, so nothing matches.
                boolean match = (catalog.getSoftwareForInclusionMode() != null && catalog
                        .getSoftwareForInclusionMode().contains(entry));
                if (match) {
                    if (filterMode == catalog.getMode()) {
                        return true;
                    }
                } else {
                    if (filterMode != catalog.getMode()) {
                        return true;
                    }
                }
                return false;
            }
            // Elements that are neither exposed items nor empty packs always pass, so their
            // children stay reachable. This covers the featured node and other container nodes.
            return true;
        }

    }

    /**
     * Builds a new catalog entry for an exposed item. The source is the id of its parent version,
     * the id is the installable-unit or software id, and the type names which of the two kinds it
     * is. Any other object, or an exposed item whose parent is not the expected version type, is
     * logged and rejected with IllegalStateException, so callers test the type first. Each call
     * returns a fresh object, so comparisons with stored entries depend on the entry class's own
     * equality or ordering.
     */
    public MarketplaceCatalogSoftware mapToCatalogEntry(ModelObject o) {
        MarketplaceCatalogSoftware catalogSoftware = new MarketplaceCatalogSoftware();
        if (o instanceof ExposedIU) {
            ExposedIU iu = (ExposedIU) o;
            Object exposedParent = iu.getParent();
            if (exposedParent instanceof ThirdPartyLibraryVersion) {
                catalogSoftware.setSource(((ThirdPartyLibraryVersion) exposedParent)
                        .getId());
                catalogSoftware.setId(iu.getInstallableUnitId());
                catalogSoftware.setType(
                        SecureCatalogSoftwareType.THIRD_PARTY_LIBRARY);
            } else {
                DeliveryLog.admin().log(Level.WARNING,
                        "Unexpected parent type of " + exposedParent);
                throw new IllegalStateException(
                        "Incorrect model implementation; wrong type of parent: " + exposedParent);
            }
        } else if (o instanceof ExposedSoftware) {
            ExposedSoftware sw = (ExposedSoftware) o;
            Object exposedParent = sw.getParent();
            if (exposedParent instanceof SoftwarePackVersion) {
                catalogSoftware.setSource(((SoftwarePackVersion) exposedParent)
                        .getId());
                catalogSoftware.setId(sw.getSoftwareId());
                catalogSoftware.setType(
                        SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE);
            } else {
                DeliveryLog.admin()
                        .log(Level.WARNING,
                                "Unexpected parent type of " + exposedParent);
                throw new IllegalStateException(
                        "Incorrect model implementation; wrong type of parent: " + exposedParent);
            }
        } else {
            DeliveryLog.admin().log(Level.WARNING,
                    "Unexpected exposed software type of " + o);
            throw new IllegalStateException(
                    "Incorrect model implementation; wrong exposed software type of: " + o);
        }
        return catalogSoftware;
    }

    /**
     * Switches the catalog mode when the auto-include checkbox changes, rewriting the set so every
     * item stays in the tree it was in. Returns null when the catalog is missing or the mode
     * already matches the checkbox, and returns the catalog otherwise.
     */
    public class AutoIncludeNewSoftwareChange implements
            IApplyModelChanges<VersionedModelObject> {
        @Override
        public ModelObject[] apply(VersionedModelObject modelObject) {
            Marketplace marketplaceProfile = MarketplaceCatalogSoftwareSection.this
                    .getModelObject();
            MarketplaceCatalog catalog = marketplaceProfile.getCatalog();
            if (catalog == null) {
                DeliveryLog.admin().log(Level.WARNING,
                        "Actions are not available; confirm implementation of SecurityPolicyDetailsSection");
                return null;
            }
            SecureCatalogSoftwareSetMode mode;
            // Checked means new software should be included automatically, which is the mode where
            // the set lists exclusions.
            if (autoIncludeNewSoftware.getSelection()) {
                mode = SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET;
            } else {
                mode = SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET;
            }
            if (mode == catalog.getMode()) /* no change */{
                return null;
            }

            // The new set is the complement of the old one over all entries in the available
            // tree's content. Example: entries {A,B,C}, mode INCLUDE_ITEMS_IN_SET with set {A}, so
            // only A is available. Switching to EXCLUDE_ITEMS_IN_SET gives set {B,C}. A stays
            // available, B and C stay excluded, and a later new item D, absent from the set,
            // becomes available.
            SortedSet<MarketplaceCatalogSoftware> setValue = new TreeSet<>();
            setValue.addAll(findAllCatalogEntries());
            if (catalog.getSoftwareForInclusionMode() != null) {
                setValue.removeAll(catalog.getSoftwareForInclusionMode());
            }
            catalog.setSoftwareForInclusionMode(setValue);
            catalog.setMode(mode);

            // An empty set is stored as null, as in the other apply methods, so an edit here never
            // leaves an empty set in the model.
            if (catalog.getSoftwareForInclusionMode() != null
                    && catalog.getSoftwareForInclusionMode().isEmpty()) {
                catalog.setSoftwareForInclusionMode(null);
            }
            // Both trees are refreshed directly because their filters read the catalog that was
            // just changed.
            includedSoftwareCatalog.refresh();
            excludedSoftwareCatalog.refresh();
            return new ModelObject[] { catalog };
        }
    }

    /**
     * Stores the auto-fill choice: checked clears the manual-only flag and unchecked sets a
     * FlagValue, so auto-fill is recorded as the flag's absence.
     */
    public class AutofillChange implements
            IApplyModelChanges<VersionedModelObject> {
        @Override
        public ModelObject[] apply(VersionedModelObject modelObject) {
            Marketplace marketplaceProfile = MarketplaceCatalogSoftwareSection.this
                    .getModelObject();
            MarketplaceCatalog catalog = marketplaceProfile.getCatalog();
            if (catalog == null) {
                DeliveryLog.admin().log(Level.WARNING,
                        "Actions are not available; confirm implementation of SecurityPolicyDetailsSection");
                return null;
            }

            // Validation runs before the no-change check, so the warning follows the checkbox even
            // when the model needs no update.
            validateFeaturedSoftware();

            // Returns null and changes nothing when the stored setting already equals the
            // checkbox.
            if (catalog.shouldAutoFillFeaturedList() == autofillCheckbox
                    .getSelection()) /* no change */{
                return null;
            }

            if (autofillCheckbox.getSelection()) {
                catalog.setManualFeaturedSoftwareOnly(null);
            } else {
                catalog.setManualFeaturedSoftwareOnly(new FlagValue());
            }
            return new ModelObject[] { catalog };
        }
    }

    /**
     * A null message hides the decoration. Any other message becomes its hover text, shown with
     * the standard JFace warning image.
     */
    private void setWarningDecorator(ControlDecoration cd, String message) {
        if (message == null) {
            cd.hide();
        } else {
            cd.setDescriptionText(message);
            cd.setImage(FieldDecorationRegistry.getDefault()
                    .getFieldDecoration(FieldDecorationRegistry.DEC_WARNING)
                    .getImage());
            cd.show();
        }
    }

    /**
     * Shows the warning when auto-fill is off and the catalog has no manually featured software,
     * because the marketplace would then feature nothing; otherwise it hides the warning. Does
     * nothing before a marketplace is set.
     */
    private void validateFeaturedSoftware() {
        Marketplace marketplaceProfile = MarketplaceCatalogSoftwareSection.this
                .getModelObject();
        if (marketplaceProfile == null) {
            return;
        }
        SortedSet<MarketplaceCatalogSoftwareMetadata> featuredListMetadata = marketplaceProfile.getCatalog().getManuallyFeaturedSoftwareSet();
        if (!autofillCheckbox.getSelection() && (featuredListMetadata == null || featuredListMetadata.isEmpty())) {
            setWarningDecorator(autofilDecorator, 
                    "With this configuration, the user will not see any featured software on the marketplace");
        } else {
            setWarningDecorator(autofilDecorator, null);
        }
    }

    /**
     * Collects a catalog entry for every exposed item reachable in the available tree's content.
     * It walks the content provider directly, so the viewer's filters do not narrow the result.
     * The sorted set keeps entries that compare equal only once, for instance an item reached both
     * under the featured node and under its pack. With no input yet, the result is empty.
     */
    public Set<MarketplaceCatalogSoftware> findAllCatalogEntries() {
        SortedSet<MarketplaceCatalogSoftware> entries = new TreeSet<MarketplaceCatalogSoftware>();
        ITreeContentProvider provider = (ITreeContentProvider) includedSoftwareCatalog
                .getTreeViewer().getContentProvider();
        Object inputData = includedSoftwareCatalog.getTreeViewer().getInput();
        if (inputData != null) {
            for (Object e : provider.getElements(inputData)) {
                collectEntries(provider, e, entries);
            }
            return entries;
        }
        return entries;
    }

    /**
     * Depth-first walk: exposed items become entries, and any other child is descended into.
     */
    private void collectEntries(ITreeContentProvider provider, Object o,
            Set<MarketplaceCatalogSoftware> entries) {
        Object[] children = null;

        // As in the view filter, a pack stands for its last version only.
        if (o instanceof SoftwarePack) {
            o = ((SoftwarePack) o).getVersions().last();
        }

        if (o instanceof SoftwarePackVersion) {
            SoftwarePackVersion version = (SoftwarePackVersion) o;
            if (version.getExposedSoftware() == null
                    || version.getExposedSoftware().getSoftware() == null
                    || version.getExposedSoftware().getSoftware().isEmpty()) {
                /* software packs without exposed software contribute no entries */
                return;
            }

            // A version's children come from the pack that the console root finds for the
            // version's id, not from the content provider.
            children = AdminConsoleRoot.getRoot()
                    .getPackByID(version.getId()).getAllExposedSoftware()
                    .toArray();
        } else {
            children = provider.getChildren(o);
        }

        if (children != null) {
            // Exposed items are leaves: they are mapped to entries and not descended into.
            for (Object child : children) {
                if (child instanceof ExposedIU
                        || child instanceof ExposedSoftware) {

                    MarketplaceCatalogSoftware mpSoftware = mapToCatalogEntry((ModelObject) child);
                    entries.add(mpSoftware);
                } else {
                    collectEntries(provider, child, entries);
                }
            }
        }
    }

    /**
     * Tree of available software. Its add action is relabelled as removal, and once the base
     * controls exist it swaps in providers and a comparator that add the featured node.
     */
    private final class IncludedSoftwareVisualization extends
            BrowseExtraSoftwareVisualization {
        private IncludedSoftwareVisualization(IAdminDashboard dashboard,
                IPackageSoftwareSelector selector) {
            super(dashboard, selector);
        }

        @Override
        protected boolean showImportSiteAction() {
            return false;
        }

        @Override
        protected ImageKey getAddActionImageKey() {
            return AdminConsoleKeys.COMMON_ARROW_DOWN_SINGLE_16;
        }

        @Override
        protected String getAddActionLabel() {
            return "Remove from catalog";
        }

        @Override
        public void createControls(TransGroup parent, AdminHelpLink helpLink) {
            super.createControls(parent, helpLink);
            TreeViewer treeViewer = getTreeViewer();
            // Must follow super.createControls, which creates the viewer these calls configure;
            // these calls override any providers or comparator the base set.
            treeViewer.setContentProvider(new FeaturedAugmentingContentProvider());
            treeViewer.setLabelProvider(new FeaturedAugmentingLabelProvider());
            treeViewer.setComparator(new FeaturedComparator());
        }
    }

    /**
     * Puts the featured node in category 0 and every other element in category 1, so the featured
     * node sorts above the rest. Within a category, the base ViewerComparator ordering applies.
     */
    private final class FeaturedComparator extends ViewerComparator {
        @Override
        public int category(Object element) {
            if (element == FEATURED) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Tree of software not in the catalog. It keeps the base providers, so it has no featured
     * node.
     */
    private final class ExcludedSoftwareVisualization extends
            BrowseExtraSoftwareVisualization {
        private ExcludedSoftwareVisualization(IAdminDashboard dashboard,
                IPackageSoftwareSelector selector) {
            super(dashboard, selector);
        }

        @Override
        protected boolean showImportSiteAction() {
            return false;
        }

        @Override
        protected ImageKey getAddActionImageKey() {
            return AdminConsoleKeys.COMMON_ARROW_UP_SINGLE_16;
        }

        @Override
        protected String getAddActionLabel() {
            return "Add to catalog";
        }
    }

    /**
     * Receives the items picked with a tree's move action and applies them in this object's mode.
     * An empty pick changes nothing.
     */
    public class CatalogSelectionAction implements IPackageSoftwareSelector {
        private SecureCatalogSoftwareSetMode selectionMode;

        public CatalogSelectionAction(SecureCatalogSoftwareSetMode mode) {
            selectionMode = mode;
        }

        @Override
        public void addSelectedSoftware(final List<ModelObject> selected) {
            if (selected.isEmpty()) {
                return;
            }
            applyChanges(new CatalogSelectionApplication(selectionMode,
                    selected));
        }

        @Override
        public boolean allowsOptionalExposedSoftware() {
            return false;
        }
    }

    /**
     * Moves the picked items across the catalog boundary, with the mode giving the direction:
     * EXCLUDE_ITEMS_IN_SET takes items out of the catalog and INCLUDE_ITEMS_IN_SET puts them in.
     */
    public class CatalogSelectionApplication implements
            IApplyModelChanges<Marketplace> {
        private SecureCatalogSoftwareSetMode mode;
        private List<ModelObject> selected;

        public CatalogSelectionApplication(SecureCatalogSoftwareSetMode mode,
                List<ModelObject> selected) {
            this.mode = mode;
            this.selected = selected;
        }

        @Override
        public ModelObject[] apply(Marketplace modelObject) {
            MarketplaceCatalog catalog = modelObject.getCatalog();
            if (catalog == null) {
                DeliveryLog.admin().log(Level.WARNING,
                        "Actions are not available; confirm implementation of SecurityPolicyDetailsSection");
                return null;
            }
            // A missing set is created first, so the add or remove below always has a set to work
            // on.
            if (catalog.getSoftwareForInclusionMode() == null) {
                catalog.setSoftwareForInclusionMode(new TreeSet<MarketplaceCatalogSoftware>());
            }
            // When the catalog mode equals the direction, the set lists exactly that side, so the
            // items are added; otherwise they are removed. Example: catalog in
            // INCLUDE_ITEMS_IN_SET with set {A,B}. Removing B uses EXCLUDE_ITEMS_IN_SET, which
            // differs, so B is removed and the set becomes {A}. In EXCLUDE_ITEMS_IN_SET mode, the
            // same removal adds B to the exclusion set.
            if (catalog.getMode() == mode) {
                catalog.getSoftwareForInclusionMode().addAll(
                        mapToCatalogEntries(selected));
            } else {
                catalog.getSoftwareForInclusionMode().removeAll(
                        mapToCatalogEntries(selected));
            }

            // Items leaving the catalog are also passed to removeFeaturedSoftware. Items entering
            // it keep whatever featured state they had.
            if (mode == SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET
                    && catalog.getManuallyFeaturedSoftwareSet() != null) {
                catalog.removeFeaturedSoftware(mapToCatalogEntries(selected));
            }

            if (catalog.getSoftwareForInclusionMode() != null
                    && catalog.getSoftwareForInclusionMode().isEmpty()) {
                catalog.setSoftwareForInclusionMode(null);
            }

            excludedSoftwareCatalog.refresh();
            includedSoftwareCatalog.refresh();

            return new ModelObject[] { catalog };
        }
    }

    /**
     * Maps each item in order. Any item that is not an exposed item makes the whole call throw,
     * through mapToCatalogEntry.
     */
    public Collection<? extends MarketplaceCatalogSoftware> mapToCatalogEntries(
            List<ModelObject> selected) {
        ArrayList<MarketplaceCatalogSoftware> entries = new ArrayList<>(
                selected.size());
        for (ModelObject o : selected) {
            entries.add(mapToCatalogEntry(o));
        }
        return entries;
    }

    /**
     * Moves every item in one direction at once, with the same mode convention as
     * CatalogSelectionApplication. The available group gets EXCLUDE_ITEMS_IN_SET and the
     * not-available group INCLUDE_ITEMS_IN_SET, and the mode also picks the icon and label.
     */
    public class CatalogSelectAllAction implements ITransAction,
            IApplyModelChanges<Marketplace> {
        private SecureCatalogSoftwareSetMode mode;

        public CatalogSelectAllAction(SecureCatalogSoftwareSetMode mode) {
            this.mode = mode;
        }

        public Image getImage() {
            if (mode == SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET) {
                return dashboard.getImages().get(
                        AdminConsoleKeys.COMMON_ARROW_DOWN_DOUBLE_16);
            } else {
                return dashboard.getImages().get(
                        AdminConsoleKeys.COMMON_ARROW_UP_DOUBLE_16);
            }
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getText() {
            if (mode == SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET) {
                return "Remove all from catalog";
            } else {
                return "Add all to catalog";
            }
        }

        /**
         * Button index and click count are ignored; any click applies the change.
         */
        @Override
        public void run(int buttonIndex, int clickCount) {
            applyChanges(this);
        }

        @Override
        public ModelObject[] apply(Marketplace modelObject) {
            MarketplaceCatalog catalog = modelObject.getCatalog();
            if (catalog == null) {
                DeliveryLog.admin().log(Level.WARNING,
                        "Actions are not available; confirm implementation of SecurityPolicyDetailsSection");
                return null;
            }
            if (catalog.getSoftwareForInclusionMode() == null) {
                catalog.setSoftwareForInclusionMode(new TreeSet<MarketplaceCatalogSoftware>());
            }
            // A matching mode fills the set with every entry; the other mode empties it. Example:
            // in INCLUDE_ITEMS_IN_SET mode, Add all puts every entry in the set. Remove all clears
            // the set, which is then stored as null, leaving nothing available.
            if (catalog.getMode() == mode) {
                catalog.getSoftwareForInclusionMode().addAll(
                        findAllCatalogEntries());
            } else {
                catalog.getSoftwareForInclusionMode().clear();
            }

            // When everything leaves the catalog, removeFeaturedSoftware is called with null
            // instead of a list of entries.
            if (mode == SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET
                    && catalog.getManuallyFeaturedSoftwareSet() != null) {
                catalog.removeFeaturedSoftware(null);
            }

            if (catalog.getSoftwareForInclusionMode() != null
                    && catalog.getSoftwareForInclusionMode().isEmpty()) {
                catalog.setSoftwareForInclusionMode(null);
            }
            includedSoftwareCatalog.refresh();
            excludedSoftwareCatalog.refresh();
            return new ModelObject[] { catalog };
        }
    }

    /**
     * Reacts only to new or deleted libraries, packs, their versions and catalogs. The reload is
     * queued on the display thread with asyncExec and skipped if the available group has been
     * disposed by the time it runs.
     */
    public void receivedInboundModelChanges(Set<ModelObject> newObjects,
            Set<ModelObject> deletedObjects) {
        if (hasInterestingChange(newObjects)
                || hasInterestingChange(deletedObjects)) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (availableGroup.isDisposed()) {
                        return;
                    }
                    modelChanged();
                }
            });
        }
    }

    /**
     * Returns true at the first object of a relevant type; an empty set gives false.
     */
    private boolean hasInterestingChange(Set<ModelObject> objects) {
        for (ModelObject o : objects) {
            if (o instanceof ThirdPartyLibrary
                    || o instanceof ThirdPartyLibraryVersion) {
                return true;
            }
            if (o instanceof SoftwarePack || o instanceof SoftwarePackVersion) {
                return true;
            }
            if (o instanceof MarketplaceCatalog) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the first selected item in the available tree as featured by storing or updating its
     * metadata entry. It listens to that tree's selection and is enabled only for an exposed item
     * that is not featured yet.
     */
    public class FeatueSoftwareAction implements
            ITransSelectionAwareAction, IApplyModelChanges<Marketplace> {
        private boolean enabled;

        public FeatueSoftwareAction() {
        }

        public Image getImage() {
            return Activator.getImage(ImageSize.SIZE_16x16, getDashboard()
                    .getConfiguration().get(
                            AdminConsoleKeys.COMMON_FEATURE_ON_16));
        }

        @Override
        public String getText() {
            return "Add to Featured";
        }

        @Override
        public void run(int buttonIndex, int clickCount) {
            applyChanges(this);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Relies on the enablement check: the first selected element is expected to be an exposed
         * item, since mapToCatalogEntry throws for anything else.
         */
        @Override
        public ModelObject[] apply(Marketplace modelObject) {
            Marketplace marketplaceProfile = modelObject;
            IStructuredSelection selection = (IStructuredSelection) includedSoftwareCatalog
                    .getTreeViewer().getSelection();
            ModelObject selected = (ModelObject) selection.getFirstElement();

            MarketplaceCatalogSoftware selectedCatalogSoftware = mapToCatalogEntry(selected);

            // A catalog without metadata gets a new set, which is stored back below.
            SortedSet<MarketplaceCatalogSoftwareMetadata> metadata = marketplaceProfile
                    .getCatalog().getSoftwareMetadata();
            if (metadata == null) {
                metadata = new TreeSet<MarketplaceCatalogSoftwareMetadata>();
            }
            // Existing metadata is looked up by id alone and, when found, updated in place;
            // otherwise a new entry copying the mapped source, id and type is added.
            MarketplaceCatalogSoftwareMetadata meta = getModelObject()
                    .getCatalog().getSoftwareMetadataFor(
                            selectedCatalogSoftware.getId());
            if (meta == null) {
                meta = new MarketplaceCatalogSoftwareMetadata();
                meta.setId(selectedCatalogSoftware.getId());
                meta.setSource(selectedCatalogSoftware.getSource());
                meta.setType(selectedCatalogSoftware.getType());
                meta.setFeatured(true);
                metadata.add(meta);
            }
            meta.setFeatured(true);
            marketplaceProfile.getCatalog().setSoftwareMetadata(metadata);

            // Restoring the selection and resetting the input rebuilds the tree, so the featured
            // node, bold labels and icons pick up the new flag.
            includedSoftwareCatalog.getTreeViewer().setSelection(selection);
            includedSoftwareCatalog.setInput(marketplaceProfile);
            return new ModelObject[] { getModelObject().getCatalog() };
        }

        /**
         * Recomputes enablement for the new selection and redraws the group only when the value
         * flips.
         */
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            boolean oldEnabled = enabled;
            IStructuredSelection selection = (IStructuredSelection) event
                    .getSelection();
            boolean newEnabled = selection.isEmpty() ? false
                    : shouldEnable(selection);
            if (oldEnabled != newEnabled) {
                enabled = newEnabled;
                availableGroup.redraw();
            }
        }

        /**
         * Enabled for an exposed item with no metadata, or with metadata not marked featured; the
         * featured node, packs and other elements disable it. Together with
         * UnfeatureSoftwareAction's check, exactly one of the two actions is enabled for any
         * exposed item.
         */
        private boolean shouldEnable(IStructuredSelection selection) {
            Object selected = selection.getFirstElement();
            if (!(selected instanceof ExposedIU)
                    && !(selected instanceof ExposedSoftware)) {
                return false;
            }

            String softwareId = null;
            if (selected instanceof ExposedIU) {
                softwareId = ((ExposedIU) selected).getInstallableUnitId();
            } else {
                softwareId = ((ExposedSoftware) selected).getSoftwareId();
            }

            MarketplaceCatalogSoftwareMetadata meta = getModelObject()
                    .getCatalog().getSoftwareMetadataFor(softwareId);

            if (meta == null) {
                return true;
            }
            return !meta.isFeatured();
        }
    }

    /**
     * Clears featured status for the first selected item in the available tree. Returns null
     * without any change when the catalog has no metadata at all, or none for that item's id.
     */
    public class UnfeatureSoftwareAction implements
            ITransSelectionAwareAction, IApplyModelChanges<Marketplace> {
        private boolean enabled;

        public UnfeatureSoftwareAction() {
        }

        public Image getImage() {
            return Activator.getImage(ImageSize.SIZE_16x16, getDashboard()
                    .getConfiguration().get(
                            AdminConsoleKeys.COMMON_FEATURE_OFF_16));
        }

        @Override
        public String getText() {
            return "Remove from featured";
        }

        @Override
        public void run(int buttonIndex, int clickCount) {
            applyChanges(this);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public ModelObject[] apply(Marketplace modelObject) {
            Marketplace marketplaceProfile = modelObject;
            IStructuredSelection selection = (IStructuredSelection) includedSoftwareCatalog
                    .getTreeViewer().getSelection();
            ModelObject selected = (ModelObject) selection.getFirstElement();
            MarketplaceCatalogSoftware selectedCatalogSoftware = mapToCatalogEntry(selected);

            SortedSet<MarketplaceCatalogSoftwareMetadata> metadata = marketplaceProfile
                    .getCatalog().getSoftwareMetadata();
            if (metadata == null) {
                return null;
            }
            MarketplaceCatalogSoftwareMetadata meta = getModelObject()
                    .getCatalog().getSoftwareMetadataFor(
                            selectedCatalogSoftware.getId());
            if (meta == null) {
                return null;
            }
            // Metadata with no version or the empty version is removed outright. Other metadata
            // only loses its featured flag, so its remaining values are kept.
            if (meta.getVersion() == null || Version.emptyVersion.equals(meta.getVersion())) {
                metadata.remove(meta);
            } else {
                meta.setFeatured(false);
            }
            // An emptied metadata set is stored as null rather than as an empty set.
            if (!metadata.isEmpty()) {
                marketplaceProfile.getCatalog().setSoftwareMetadata(metadata);
            } else {
                marketplaceProfile.getCatalog().setSoftwareMetadata(null);
            }

            includedSoftwareCatalog.getTreeViewer().setSelection(selection);
            includedSoftwareCatalog.setInput(marketplaceProfile);
            return new ModelObject[] { getModelObject().getCatalog() };
        }

        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            boolean oldEnabled = enabled;
            IStructuredSelection selection = (IStructuredSelection) event
                    .getSelection();
            boolean newEnabled = selection.isEmpty() ? false
                    : shouldEnable(selection);
            if (oldEnabled != newEnabled) {
                enabled = newEnabled;
                availableGroup.redraw();
            }
        }

        /**
         * Enabled only for an exposed item whose metadata exists and is marked featured.
         */
        private boolean shouldEnable(IStructuredSelection selection) {
            Object selected = selection.getFirstElement();
            if (!(selected instanceof ExposedIU)
                    && !(selected instanceof ExposedSoftware)) {
                return false;
            }

            String softwareId = null;
            if (selected instanceof ExposedIU) {
                softwareId = ((ExposedIU) selected).getInstallableUnitId();
            } else {
                softwareId = ((ExposedSoftware) selected).getSoftwareId();
            }

            MarketplaceCatalogSoftwareMetadata meta = getModelObject()
                    .getCatalog().getSoftwareMetadataFor(softwareId);

            if (meta == null) {
                return false;
            }
            return meta.isFeatured();
        }
    }

    /**
     * Adds the synthetic featured node as the first top-level element of the available tree, with
     * the manually featured items as its children. Everything else comes from the base provider,
     * built with false.
     */
    private final class FeaturedAugmentingContentProvider extends
            ExposedIUsContentProvider {
        public FeaturedAugmentingContentProvider() {
            super(false);
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Example: if the base returns [P1, P2], the result is [FEATURED, P1, P2], with the
            // base elements shifted one place right.
            Object root = super.getElements(inputElement);
            Object[] elements = new Object[((Object[]) root).length + 1];
            System.arraycopy(root, 0, elements, 1,
                    ((Object[]) root).length);
            elements[0] = FEATURED;
            return elements;
        }

        @Override
        public Object[] getChildren(Object element) {
            if (element == FEATURED) {
                return getFeatured();
            }
            return super.getChildren(element);
        }

        /**
         * Resolves each featured metadata entry back to a live model object through the console
         * root. Entries whose pack, library or software cannot be found are skipped without
         * notice, so the node can show fewer children than the count in its label.
         */
        private Object[] getFeatured() {
            MarketplaceCatalog catalog = getModelObject().getCatalog();
            if (catalog == null
                    || catalog.getManuallyFeaturedSoftwareSet() == null
                    || catalog.getManuallyFeaturedSoftwareSet().isEmpty()) {
                // A catalog with no featured entries shows one placeholder child instead of an
                // empty node.
                return new Object[] { NO_MANUALLY_FEATURED_SOFTWARE };
            }
            List<Object> objects = new ArrayList<Object>();
            for (MarketplaceCatalogSoftwareMetadata meta : catalog
                    .getManuallyFeaturedSoftwareSet()) {
                switch (meta.getType()) {
                case PACK_EXPOSED_SOFTWARE: {
                    SoftwarePack pack = AdminConsoleRoot.getRoot().getPackByID(
                            meta.getSource());
                    if (pack != null) {
                        ExposedSoftware exposedSoftwareByID = pack
                                .getExposedSoftwareByID(meta.getId());
                        if (exposedSoftwareByID != null) {
                            objects.add(exposedSoftwareByID);
                        }
                    }

                    break;
                }
                case THIRD_PARTY_LIBRARY: {
                    ThirdPartyLibrary library = AdminConsoleRoot.getRoot()
                            .getThirdPartyLibraryByID(meta.getSource());
                    if (library != null) {
                        // Third-party libraries are searched in their last version only, and the
                        // first installable unit whose id matches is taken.
                        for (ExposedIU iu : library.getVersions().last()
                                .getExposed()) {
                            if (iu.getInstallableUnitId().equals(meta.getId())) {
                                objects.add(iu);
                                break;
                            }
                        }
                    }
                    break;

                }
                }
            }
            return objects.toArray();
        }

        @Override
        public boolean hasChildren(Object element) {
            // The featured node always reports children, since it holds at least the placeholder.
            if (element == FEATURED) {
                return true;
            }
            return super.hasChildren(element);
        }
    }

    /**
     * Gives the featured node and featured items the feature-on icon and a bold font, gives the
     * placeholder the feature-off icon, and adds a count to the node's text.
     */
    private final class FeaturedAugmentingLabelProvider extends
            ExposedIUsLabelProvider implements IFontProvider {
        private Font boldFont;

        public FeaturedAugmentingLabelProvider() {
            super(dashboard, null);
        }

        @Override
        public Image getImage(Object element) {
            if (element == FEATURED || isFeatured(element)) {
                return dashboard.getImages().get(
                        AdminConsoleKeys.COMMON_FEATURE_ON_16);
            }

            if (element == NO_MANUALLY_FEATURED_SOFTWARE) {
                return dashboard.getImages().get(
                        AdminConsoleKeys.COMMON_FEATURE_OFF_16);
            }
            return super.getImage(element);
        }

        @Override
        public String getText(Object element) {
            // Example: three manually featured entries give the text "Featured Software (3)". With
            // none, the text falls through to the base provider.
            if (element == FEATURED) {
                MarketplaceCatalog catalog = getModelObject().getCatalog();
                if (catalog != null
                        && catalog.getManuallyFeaturedSoftwareSet() != null) {
                    SortedSet<MarketplaceCatalogSoftwareMetadata> featured = catalog
                            .getManuallyFeaturedSoftwareSet();
                    if (featured.size() > 0) {
                        return FEATURED + " (" + featured.size() + ")";
                    }
                }
            }
            return super.getText(element);
        }

        public Font getFont(Object element) {
            if (isFeatured(element)) {
                // The bold font is created once, on first use, through the toolkit's managed-font
                // call for the tree, and then reused for every featured element.
                if (boldFont == null) {
                    boldFont = dashboard.getToolkit().createManagedFont(
                            includedSoftwareCatalog.getTreeViewer().getTree(),
                            SWT.NORMAL, SWT.BOLD);
                }
                return boldFont;
            }
            return null;
        }

        /**
         * The featured node counts as featured when the featured set is non-empty. An exposed item
         * counts when its mapped entry is in the manually featured set. Anything else, or a
         * catalog with no featured set, is not featured.
         */
        private boolean isFeatured(Object element) {
            if (element == FEATURED) {
                MarketplaceCatalog catalog = getModelObject().getCatalog();
                if (catalog != null
                        && catalog.getManuallyFeaturedSoftwareSet() != null) {
                    if (catalog.getManuallyFeaturedSoftwareSet().size() > 0)
                        return true;
                    return false;
                }
            } else if (element instanceof ExposedIU
                    || element instanceof ExposedSoftware) {
                MarketplaceCatalog catalog = getModelObject().getCatalog();
                if (catalog != null
                        && catalog.getManuallyFeaturedSoftwareSet() != null) {
                    MarketplaceCatalogSoftware sw = mapToCatalogEntry((ModelObject) element);
                    if (catalog.getManuallyFeaturedSoftwareSet().contains(sw)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}

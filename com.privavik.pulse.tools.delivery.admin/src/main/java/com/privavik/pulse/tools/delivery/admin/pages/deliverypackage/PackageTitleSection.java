/*
 * Builds the header strip of a delivery package page: a 64-pixel package image, the package title,
 * a link to the primary pack, a status label and one action button. modelChanged fills these from
 * the current package and then calls updateOutgoingChanges, which decides from outgoing changes,
 * promotion rights, promote candidacy and build state whether the button area is shown, what the
 * button and status say, and which selection listener the button carries. The listeners registered
 * in doCreateControls lead back to updateOutgoingChangesOnUIThread or, through the display thread,
 * to modelChanged. The dispose listeners on the composite remove every one of those registrations.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.IPackageBuildListener;
import com.privavik.pulse.client.metavc.PackageBuildMonitorService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.container.OutgoingChangesToDos;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryPackageBuildingModelDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.BuildPackageActionListener;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.DashboardRevealListener;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.SetPageSelectionListener;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;

import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * The section registers itself with the data service, the admin root and the package details
 * decorator, so the callbacks implemented here arrive for every package and filter on the shown
 * one.
 */
public class PackageTitleSection extends ConsoleVersionedModelObjectSection<DeliveryPackage>
        implements IInboundModelObjectsListener,
        IImmutableModelObjectListener<ImmutableModelObject>, IPackageChangedListener {

    private TransComposite composite;
    private TransLabel imageLabel;
    private TransLabel titleLabel;
    private TransHyperlink packLabel;
    private TransLabel statusLabel;
    private Button detailsButton;
    /**
     * Reveals the outgoing-changes view; modelChanged points it at the current package, and
     * updateOutgoingChanges attaches it to the button when there are changes or promotable
     * changes.
     */
    private DashboardRevealListener<OutgoingChangesToDos> detailsListener;
    private BuildPackageActionListener buildPackageActionListener;
    /**
     * Target page of the pack hyperlink.
     */
    private StackParentDetailsPage<? extends ModelObject> stackedPage;
    /**
     * The one selection listener attached to detailsButton at present, or null. updateListener
     * compares against it so a listener is never added twice.
     */
    private SelectionListener currentListener;
    /**
     * Kept so syncButtonVisibility can flip its exclude flag, which doubles as the record of
     * whether the button area is hidden.
     */
    private GridData buttonGridData;
    private TransComposite buttonComposite;

    /**
     * No widgets exist yet; they are created in doCreateControls, and the page is kept for the
     * pack link's listener.
     */
    public PackageTitleSection(IAdminDashboard dashboard,
            StackParentDetailsPage<? extends ModelObject> stackedPage) {
        super(dashboard);
        this.stackedPage = stackedPage;
    }

    @Override
    protected Control doCreateControls(Composite parent) {
        composite = new TransComposite("titlemain", getDashboard().getBranding(), parent); //$NON-NLS-1$
        GridLayout gl = GridLayoutUtil.toNoMarginLayout(new GridLayout(3, false));
        gl.verticalSpacing = 0;
        composite.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        // A fixed row height, a little above the 64-pixel image, keeps the header from resizing as
        // labels change.
        gd.heightHint = 68;
        composite.setLayoutData(gd);

        TransComposite titleComposite = new TransComposite("titlecomp",
                getDashboard().getBranding(), composite);
        GridLayout titleLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false));
        titleLayout.verticalSpacing = 3;
        titleComposite.setLayout(titleLayout);
        titleComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

        imageLabel = new TransLabel(getDashboard().getBranding(), titleComposite);
        // The image spans two rows, so the title and the pack link stack to its right.
        imageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2));

        titleLabel = new TransLabel(getDashboard().getBranding(), titleComposite);
        getDashboard().getToolkit().growFont(titleLabel, 10);
        // The title font is grown before it is measured, so the height is that of the enlarged
        // font. The indent centres the text inside the 64-pixel image height: a height of 24 gives
        // (64 - 24) / 2 = 20. The GC is disposed once the metric is read.
        GC gc = new GC(titleLabel);
        int height = gc.getFontMetrics().getHeight();
        gd = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        gd.verticalIndent = (64 - height) / 2;
        titleLabel.setLayoutData(gd);
        titleLabel.setCropEnabled(true);
        gc.dispose();
        // The three labels show the loading message until modelChanged runs with a package.
        titleLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_LOADING_MESSAGE));

        packLabel = new TransHyperlink("pack", getDashboard().getBranding(), titleComposite); //$NON-NLS-1$
        packLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        packLabel.setUnderlined(true);
        // Clicking the link switches the stacked page to its pack page.
        packLabel.addSelectionListener(
                new SetPageSelectionListener(SoftwarePackDetailsPage.Page.PACK, stackedPage));
        packLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_LOADING_MESSAGE));

        buttonComposite = new TransComposite("packageaction", getDashboard().getBranding(), //$NON-NLS-1$
                composite);
        buttonComposite.setLayout(GridLayoutUtil.toPageLayout(new GridLayout(2, false)));
        // Spans two rows like the image, so the status and button sit level with the title block.
        buttonGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2);
        buttonComposite.setLayoutData(buttonGridData);
        statusLabel = new TransLabel(getDashboard().getBranding(), buttonComposite);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        statusLabel.setAlignment(SWT.RIGHT);
        statusLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_LOADING_MESSAGE));

        detailsButton = new Button(buttonComposite, SWT.PUSH);
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        // On macOS the push button is pushed down 4 pixels.
        if (Platform.getOS().equals(Platform.OS_MACOSX))
            gd.verticalIndent = 4;
        detailsButton.setLayoutData(gd);
        detailsButton.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_DETAILS_BUTTON));
        // Disabled until updateOutgoingChanges finds something to act on.
        detailsButton.setEnabled(false);
        TransCompatibility.setupControl(detailsButton);

        // Both action listeners are created once and reused; updateListener only swaps which one
        // is attached.
        detailsListener = new DashboardRevealListener<>(getDashboard(),
                OutgoingChangesToDos.class);
        buildPackageActionListener = new BuildPackageActionListener();

        UpdateOutgoingChangesListener changeListener = new UpdateOutgoingChangesListener();
        // Every listener registered here is removed when the composite is disposed.
        AdminConsoleRoot.getRoot().addOutgoingChangesListener(changeListener);
        // Final because the anonymous dispose listener below removes it.
        final PackageBuildListener buildListener = new PackageBuildListener();
        PackageBuildMonitorService.getInstance().addListener(buildListener);
        DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
        AdminConsoleRoot.getRoot().addImmutableModelObjectListener(this);
        // The outgoing-changes listener is removed by its own dispose listener; the other four
        // registrations are removed by the anonymous one below.
        composite.addDisposeListener(new UnregisterOutgoingChangesListener(changeListener));
        PackageDetailsDecorator.addPackageChangedListener(this);
        composite.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                PackageBuildMonitorService.getInstance().removeListener(buildListener);
                DeliveryDataService.getInstance().removeInboundModelObjectsListener(PackageTitleSection.this);
                AdminConsoleRoot.getRoot().removeImmutableModelObjectListener(PackageTitleSection.this);
                PackageDetailsDecorator.removePackageChangedListener(PackageTitleSection.this);
            }
        });

        return composite;
    }

    /**
     * Dispose listener that removes one outgoing-changes listener from the admin root when the
     * composite goes away.
     */
    public class UnregisterOutgoingChangesListener implements DisposeListener {
        private final IOutgoingChangesListener listener;

        public UnregisterOutgoingChangesListener(IOutgoingChangesListener listener) {
            this.listener = listener;
        }

        @Override
        public void widgetDisposed(DisposeEvent event) {
            AdminConsoleRoot.getRoot().removeOutgoingChangesListener(listener);
        }
    }

    @Override
    protected void modelChanged() {
        // Before a package is set, the loading texts stay in place.
        if (getModelObject() == null) {
            return;
        }
        PackageDetailsDecorator pdd = getModelObject()
                .getDecorator(PackageDetailsDecorator.class, getModelObject());
        imageLabel.setImage(pdd.getPackageImage(ImageSize.SIZE_64x64));
        titleLabel.setText(getModelObject().getBranding().getTitle());

        // The primary pack's title is passed as the only argument to the configured "based on"
        // message, which becomes the link text.
        SoftwarePack primaryPack = AdvancedTeamDelegationHelper
                .getPrimaryPackReference(getModelObject());
        String text = MessageFormat
                .format(getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_BASED_ON_MESSAGE),
                        primaryPack.getBranding().getTitle());
        packLabel.setText(text);

        // Both action listeners must point at the current package before updateOutgoingChanges may
        // attach one of them to the button.
        buildPackageActionListener.setDeliveryPackage(getModelObject());
        detailsListener.setDetails(getModelObject());

        updateOutgoingChanges();

        composite.layout();
    }

    /**
     * List changes always trigger a refresh, because the current package may have entered or left
     * either list; an object updated again triggers one only when it is the shown package.
     */
    public class UpdateOutgoingChangesListener implements IOutgoingChangesListener {
        @Override
        public void outgoingObjectsListChanged(Set<VersionedModelObject> versionedModelObjects) {
            updateOutgoingChangesOnUIThread();
        }

        @Override
        public void outgoingObjectUpdatedAgain(VersionedModelObject modelObject) {
            if (modelObject == null) {
                return;
            }
            if (!modelObject.equals(getModelObject())) {
                return;
            }
            updateOutgoingChangesOnUIThread();
        }

        @Override
        public void promotableObjectsListChanged(Set<VersionedModelObject> versionedModelObjects) {
            updateOutgoingChangesOnUIThread();
        }
    }

    public void updateOutgoingChangesOnUIThread() {
        // Returns at once after disposal. Otherwise the refresh is posted with asyncExec, so it
        // runs later on the display thread and the caller does not wait.
        if (composite.isDisposed()) {
            return;
        }
        // Listener callbacks may arrive on any thread, so the SWT update is posted to the display
        // thread, where the composite is checked again.
        composite.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!composite.isDisposed()) {
                    updateOutgoingChanges();
                }
            }
        });
    }

    /**
     * Chooses the button's enablement, label, status text and listener, applies only the values
     * that differ, and relayouts when any visible value changed. It touches widgets, so it must
     * run on the display thread.
     */
    protected void updateOutgoingChanges() {
        String label;
        final boolean enable;
        final String status;
        SelectionAdapter listener;

        // With no package the button reads as a disabled details button and loses its listener;
        // the visibility of the button area is left as it is.
        if (getModelObject() == null) {
            enable = false;
            label = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_DETAILS_BUTTON);
            status = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_NO_OUTGOING_CHANGES);
            listener = null;
        } else {
            // dpbmd stays null, meaning "cannot build", unless the primary pack is found in the
            // root and its latest version's "package.supports.build" parameter is anything but
            // "false"; a missing parameter counts as supported.
            DeliveryPackageBuildingModelDecorator dpbmd = null;
            SoftwarePack primaryPack = AdminConsoleRoot.getRoot().getPackByID(
                    AdvancedTeamDelegationHelper.getPrimaryPack(getModelObject()).getId());
            if (primaryPack != null) {
                String parameter = primaryPack.getLatestVersion().getParameter("package.supports.build");
                if (!"false".equals(parameter)) { //$NON-NLS-1$ // only show build if supported
                    dpbmd = getModelObject().getDecorator(
                            DeliveryPackageBuildingModelDecorator.class, null);
                }
            }
            boolean promotionAllowed = isPromoteAllowed(getModelObject());
            boolean canPromote = AdminConsoleRoot.getRoot().isPromoteCandidate(getModelObject());
            boolean canBuild = dpbmd != null && dpbmd.isBuildable();
            boolean hasOutgoingChanges = AdminConsoleRoot.getRoot().getOutgoingChanges()
                    .contains(getModelObject());
            // && binds before ||, so this reads: outgoing changes, or neither promotable nor
            // buildable, or promotion allowed. Example: no outgoing changes, a promote candidate,
            // promotion not allowed gives false || false || false, so the area is hidden.
            boolean shouldShowButtons = hasOutgoingChanges || !canPromote && !canBuild
                    || promotionAllowed;
            syncButtonVisibility(shouldShowButtons);
            // While the area is hidden, the button, the status and the listener keep their last
            // values.
            if (!shouldShowButtons) {
                return;
            }
            // The branch order sets the priority: outgoing changes, then promotable changes, then
            // a queued build, then a running build, then a possible build, else nothing to do.
            if (hasOutgoingChanges) { // todos
                enable = true;
                label = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_DETAILS_BUTTON);
                status = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_HAS_OUTGOING_CHANGES);
                listener = detailsListener;
            } else if (canPromote) { // todos
                enable = true;
                label = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_DETAILS_BUTTON);
                status = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_HAS_PROMOTABLE_CHANGES);
                listener = detailsListener;
            } else if (dpbmd != null && dpbmd.isInQueue()) {
                enable = false;
                label = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_BUILD_BUTTON);
                status = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_BUILD_IN_QUEUE_LABEL);
                listener = null;
            } else if (dpbmd != null && dpbmd.isBuilding()) {
                enable = false;
                label = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_BUILD_BUTTON);
                status = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_BUILDING_INSTALLERS);
                listener = null;
            } else if (canBuild) { // build
                enable = true;
                label = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_BUILD_BUTTON);
                status = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_CAN_BUILD_INSTALLERS_LABEL);
                listener = buildPackageActionListener;
            } else {
                enable = false;
                label = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_DETAILS_BUTTON);
                status = getDashboard().getConfiguration().get(PackageDetailsKeys.TITLE_NO_OUTGOING_CHANGES);
                listener = null;
            }
        }

        // Layout is redone only when the enablement, label or status actually changed; the
        // listener is still checked on every call.
        boolean sizeUpdated = false;
        if (enable != detailsButton.isEnabled()) {
            detailsButton.setEnabled(enable);
            sizeUpdated = true;
        }

        if (!detailsButton.getText().equals(label)) {
            detailsButton.setText(label);
            sizeUpdated = true;
        }
        if (!statusLabel.getText().equals(status)) {
            statusLabel.setText(status);
            sizeUpdated = true;
        }
        if (sizeUpdated) {
            composite.layout(true);
        }
        updateListener(listener);
    }

    /**
     * Hides the button area by both excluding it from the grid and making it invisible, and
     * relayouts only when the state flips, so repeated calls with the same value cost nothing.
     */
    private void syncButtonVisibility(boolean shouldShowButtons) {
        if (!shouldShowButtons) {
            if (!buttonGridData.exclude) {
                buttonGridData.exclude = true;
                buttonComposite.setVisible(false);
                composite.layout(true, true);
            }
        } else {
            if (buttonGridData.exclude) {
                buttonGridData.exclude = false;
                buttonComposite.setVisible(true);
                composite.layout(true, true);
            }
        }
    }

    /**
     * Checked in order: a standalone package or a system admin may always promote; otherwise a
     * principal package may not, and any other package needs a delegation policy that grants
     * promotion.
     */
    private boolean isPromoteAllowed(DeliveryPackage modelObject) {
        AdminConsoleRoot ac = AdminConsoleRoot.getRoot();
        if (ac.isStandalonePackage(modelObject)) {
            return true; // always promotable
        }
        if (ac.isSystemAdmin()) {
            return true;
        }
        if (ac.isPrincipalPackage(modelObject.getId())) {
            return false;
        }
        DelegationPolicy policy = ac.getDelegationPolicyForPackage(modelObject);
        if (policy == null) {
            return false;
        }
        return policy.hasPromotePackages();
    }

    /**
     * Compares by identity; null removes the current listener and attaches nothing.
     */
    private void updateListener(SelectionListener listener) {
        if (currentListener != listener) {
            if (currentListener != null) {
                detailsButton.removeSelectionListener(currentListener);
            }
            if (listener != null) {
                detailsButton.addSelectionListener(listener);
            }
            currentListener = listener;
        }
    }

    /**
     * Refreshes the title when the package branding is updated
     */
    @Override
    protected void modelUpdated(ModelObject... mos) {
        // modelChanged runs once for each branding object in the array, so two branding objects
        // refresh the title twice.
        for (ModelObject mo : mos) {
            if (mo instanceof DeliveryPackageBranding) {
                modelChanged();
            }
        }
    }

    /**
     * Build start and end both refresh the shown package's status, which moves the button between
     * the queued, building and buildable states.
     */
    public class PackageBuildListener implements IPackageBuildListener {

        @Override
        public void packageBuildStart(String packageId) {
            // Events for other packages, or before a package is set, are ignored.
            if (getModelObject() == null) {
                return;
            }
            if (!getModelObject().getId().equals(packageId)) {
                return;
            }
            updateOutgoingChangesOnUIThread();
        }

        @Override
        public void packageBuildEnd(String packageId) {
            if (getModelObject() == null) {
                return;
            }
            if (!getModelObject().getId().equals(packageId)) {
                return;
            }
            updateOutgoingChangesOnUIThread();
        }
    }

    /**
     * Monitor inbound changes for promotions of the current package
     */
    @Override
    public void receivedInboundModelChanges(Set<ModelObject> toCreate, Set<ModelObject> toUpdate) {
        // Creations are checked first; updates are not scanned once a match is found.
        if (containsInterestingObject(toCreate) || containsInterestingObject(toUpdate)) {
            updateOutgoingChangesOnUIThread();
        }
    }

    /**
     * Returns true at the first package promotion whose package ID equals the shown package's ID,
     * and false for an empty set or when no package is set.
     */
    private boolean containsInterestingObject(Set<? extends ModelObject> mos) {
        DeliveryPackage currentModelObject = getModelObject();
        if (currentModelObject == null) {
            return false;
        }
        for (ModelObject mo : mos) {
            if (mo instanceof PackagePromotion) {
                PackagePromotion promotion = (PackagePromotion) mo;
                if (currentModelObject.getId().equals(promotion.getPackageID())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void modelReceivedInboundChanges(ImmutableModelObject imo) {
        if (getModelObject() == null) {
            return;
        }
        // A promotion for the shown package may change whether it is a promote candidate.
        if (imo instanceof PackagePromotion) {
            PackagePromotion pp = (PackagePromotion) imo;
            if (pp.getPackageID().equals(getModelObject().getId())) {
                updateOutgoingChangesOnUIThread();
            }
        }
    }

    /**
     * Monitor package changes
     */
    @Override
    public void packageChanged(PackageDetailsDecorator packageDetails) {
        // The listener is static on the decorator and may fire after the widgets are gone.
        if (detailsButton.isDisposed()) {
            return;
        }
        // Compares by identity, so only the decorator's own package instance counts, not an equal
        // copy.
        if (packageDetails.getDeliveryPackage() != getModelObject()) {
            return;
        }
        Display display = composite.getDisplay();
        if (display == null || display.isDisposed()) {
            return;
        }
        // modelChanged touches widgets, so it is posted to the display thread rather than run on
        // the caller's thread.
        display.asyncExec(new FireModelChangedRunnable());
    }

    /**
     * Checks again for disposal because the composite may be disposed before the runnable gets its
     * turn.
     */
    public class FireModelChangedRunnable implements Runnable {
        @Override
        public void run() {
            if (composite != null && !composite.isDisposed()) {
                modelChanged();
            }
        }
    }

}

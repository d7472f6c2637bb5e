/*
 * Shows the promotion status of one delivery package in two parts. The header has a state image, a
 * title and a message, all taken from the package's PackageDetailsDecorator. Below it is a
 * two-column table of description and value rows derived from the package's promotion history.
 * doCreateControls builds the widgets and registers the section as a package-changed listener,
 * then unregisters it when the group is disposed. Model notifications reach modelChanged through
 * modelUpdated's id filter and rebuild both the table and the header. Decorator notifications
 * arrive through packageChanged, may come from any thread, and are moved onto the display thread
 * before only the header is refreshed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageTimelineStatusSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> implements IPackageChangedListener {

    private TransGroup group;
    private TransTableViewer viewer;
    private TransLabel stateImage;
    private TransLabel stateTitleLabel;
    private TransLabel stateMessageLabel;
    
    public PackageTimelineStatusSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    protected Control doCreateControls(Composite parent) {
        group = new TransGroup("statusgroup", getDashboard().getBranding(), parent);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = 200;
        group.setLayoutData(data);
        // One column: the state header composite sits above the table.
        GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false));
        layout.verticalSpacing = 2;
        group.setLayout(layout);
        group.setText("Package Status");
        group.addAction(new TransSeparator());
        group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_timeline_live_status));

        TransComposite stateComp = new TransComposite("state", getDashboard().getBranding(), group);
        // Two columns: the image goes in the first, and the title and message labels go in the
        // second.
        GridLayout lo = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false));
        lo.verticalSpacing = 2;
        lo.horizontalSpacing = 4;
        lo.marginRight = 4;
        lo.marginLeft = 4;
        lo.marginTop = 4;
        stateComp.setLayout(lo);
        stateComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        stateImage = new TransLabel(getDashboard().getBranding(), stateComp);
        stateImage.setBackgroundContributor(group);
        // Column span 1 and row span 2 let the image fill both rows of the first column. The title
        // therefore lands top right with the message below it. The width hint of 56 leaves room
        // around the 48x48 state image set in updatePendingPromotion.
        GridData ld = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 2);
        ld.widthHint = 56;
        stateImage.setLayoutData(ld);
        PageToolkit tk = getDashboard().getToolkit();
        stateTitleLabel = new TransLabel(getDashboard().getBranding(), stateComp);
        stateTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        stateTitleLabel.setBackgroundContributor(group);
        stateTitleLabel.setFont(tk.createManagedFont(stateTitleLabel, SWT.NORMAL, 1));
        stateMessageLabel = new TransLabel(getDashboard().getBranding(), stateComp);
        stateMessageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        stateMessageLabel.setBackgroundContributor(group);

        // The table input is the plain list of PromotionStatus rows built by updateStatus, which
        // is why ArrayContentProvider suffices.
        viewer = new StatusVisualization(getDashboard().getBranding()).createViewer(group);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);        
        viewer.getTable().setLayoutData(tableData);        
        viewer.setContentProvider(new ArrayContentProvider());
        // This registration is paired with the dispose listener below, which removes this section
        // from the listeners once the group is disposed.
        PackageDetailsDecorator.addPackageChangedListener(this);
        group.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                PackageDetailsDecorator.removePackageChangedListener(PackageTimelineStatusSection.this);
            }
        });
        
        return group;
    }

    protected void modelUpdated(ModelObject... modelObjects) {
        DeliveryPackage deliveryPackage = getModelObject();
        for (ModelObject modelObject : modelObjects) {
            if (modelObject instanceof DeliveryPackage) {
                if (deliveryPackage==null || ((DeliveryPackage)modelObject).getId().equals(deliveryPackage.getId())) {                    
                    modelChanged();
                }
            }
        }        
    }
    
    protected void modelChanged() {
        DeliveryPackage aPackage = getModelObject();
        if (aPackage!=null) {
            // The table is rebuilt from the promotion history first, then the header from the
            // package's decorator.
            updateStatus(AdminConsoleRoot.getRoot().getPackagePromotions(aPackage));
            updatePendingPromotion(getModelObject().getDecorator(PackageDetailsDecorator.class, getModelObject()));
        }
    }
    
    /**
     * One table row: a label text read from configuration and its formatted value.
     */
    private class PromotionStatus {
        public final String description;
        public final String value;

        public PromotionStatus(String description, String value) {
            super();
            this.description = description;
            this.value = value;
        }        
    }
    
    private enum StatusColumn { DESCRIPTION, VALUE }
    
    /**
     * Table model for PromotionStatus rows, with one column per StatusColumn constant.
     */
    private final class StatusVisualization extends TraditionalTransTableVisualization<PromotionStatus, StatusColumn> {
        public StatusVisualization(ITransBrandingProvider provider) {
            super("status", provider, StatusColumn.class);
        }
        /**
         * Maps each column to the matching row field. The default branch is not reached with the
         * two current constants.
         */
        protected String getText(PromotionStatus modelObject, StatusColumn column) {
            switch (column) {
            case DESCRIPTION: return modelObject.description;
            case VALUE: return modelObject.value;
            default:
                return null;
            }
        }
        protected ColumnLayoutData getColumnLayoutData(StatusColumn column, TransTableViewer tableViewer) {
            // Both columns get weight 50, so they split the table width evenly.
            return new ColumnWeightData(50);
        }
        protected String getColumnHeader(StatusColumn column) {
            switch (column) {
            // Header texts come from the dashboard configuration by key, not from literals.
            case DESCRIPTION: return getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_STATUS_DESCRIPTION_HEADER);
            case VALUE: return getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_STATUS_VALUE_HEADER);
            default:
                return null;
            }
        }
        /**
         * Compares rows by description text only, so two rows with equal descriptions compare as
         * equal.
         */
        protected int compare(PromotionStatus o1, PromotionStatus o2) {
            return o1.description.compareTo(o2.description);
        }
    }
    
    /**
     * Builds up to six rows from three parts. The first is the failure pair when the last
     * promotion has ERROR status. The second is the pair for the newest non-failed promotion. The
     * third is the pair for the newest promotion that built installers. The rows are then set as
     * the table input.
     */
    private void updateStatus(SortedSet<PackagePromotion> promotions) {
        List<PromotionStatus> list = new ArrayList<PromotionStatus>();
        // No promotions means an empty table, and none of the lookups below runs.
        if (promotions.isEmpty()) {
            viewer.setInput(list);
            group.layout(true);
            return;
        }
        // The no-argument SimpleDateFormat uses the default locale's short date and time pattern.
        SimpleDateFormat sdf = new SimpleDateFormat();
        PackagePromotion lastPromotion = promotions.last();
        PackagePromotion lastInProductPromotion = null;
        // status level 4 marks a failed promotion
        if (lastPromotion.getStatus().matches(IStatus.ERROR)) {
            // Scans backwards for the newest promotion that did not fail; the scan visits the
            // failed last element first and skips it. With a single failed promotion,
            // lastInProductPromotion stays null and only the two failure rows are shown.
            if (promotions.size() > 1) {
                PackagePromotion[] arr = promotions.toArray(new PackagePromotion[0]);
                for (int i = arr.length - 1; i >= 0; i--) {
                    PackagePromotion p = arr[i];
                    if (!p.getStatus().matches(IStatus.ERROR)) {
                        lastInProductPromotion = p;
                        break;
                    }
                }
            }
            // The failure row shows when the failed promotion started, not when it finished.
            long d = lastPromotion.getPromotionStartedAt();
            list.add(new PromotionStatus(getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_STATUS_FAIL_ON_TEXT), sdf.format(new Date(d))));
            list.add(new PromotionStatus(getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_STATUS_FAIL_VERSION_TEXT), lastPromotion.getPackageVCVersion()));
            group.layout(true);
        } else {
            // A last promotion that did not fail is itself the one in product.
            lastInProductPromotion = lastPromotion;
        }
        if (lastInProductPromotion != null) {
            // The in-product row uses the finish time, whereas the failure row uses the start
            // time.
            long d = lastInProductPromotion.getPromotionFinishedAt();
            list.add(new PromotionStatus(getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_STATUS_INPRODUCT_ON_TEXT), sdf.format(new Date(d))));
            list.add(new PromotionStatus(getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_STATUS_INPRODUCT_VERSION_TEXT), lastInProductPromotion
                    .getPackageVCVersion()));
            PackagePromotion lastBuiltInstallersPromotion = null;
            // When the in-product promotion built no installers, the whole set is scanned from its
            // end, so a later failed promotion can also be picked. Example: A built, B succeeded
            // without building, C failed without building. This gives failure rows from C,
            // in-product rows from B, and installer rows from A.
            if (!lastInProductPromotion.isInstallersBuilt()) {
                PackagePromotion[] arr = promotions.toArray(new PackagePromotion[promotions.size()]);
                for (int i = promotions.size() - 1; i >= 0; i--) {
                    PackagePromotion p = arr[i];
                    if (p.isInstallersBuilt()) {
                        lastBuiltInstallersPromotion = p;
                        break;
                    }
                }
            } else
                lastBuiltInstallersPromotion = lastInProductPromotion;
            if (lastBuiltInstallersPromotion != null) {
                list.add(new PromotionStatus(getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_STATUS_INSTALLERS_BUILT_ON_TEXT), sdf
                        .format(new Date(lastBuiltInstallersPromotion.getInstallersBuiltOn()))));
                list.add(new PromotionStatus(getDashboard().getConfiguration().get(PackageDetailsKeys.PROMOTE_STATUS_INSTALLERS_VERSION_TEXT),
                        lastBuiltInstallersPromotion.getPackageVCVersion()));
            }
        }
        group.layout(true);
        // Rows keep their insertion order in the list: failure, in-product, then installers.
        viewer.setInput(list);
    }

    /**
     * Refreshes only the header from the decorator. layout(true, true) lays out every descendant,
     * so labels whose text length changed get new sizes. The labels must already exist, which
     * means doCreateControls has run.
     */
    protected void updatePendingPromotion(PackageDetailsDecorator decorator) {
        stateImage.setImage(decorator.getStateImage(getDashboard(), ImageSize.SIZE_48x48));
        stateTitleLabel.setText(decorator.getStateText());
        stateMessageLabel.setText(decorator.getStateDetails());
        group.layout(true, true);
    }

    /**
     * Posts the update with asyncExec, so it runs on the display's thread whatever thread calls
     * this. Disposal is checked both when the update is scheduled and when the runnable runs.
     */
    public void updateOutgoingChangesOnUIThread(final PackageDetailsDecorator decorator) {
        // Skips scheduling when the controls were never created or are already gone; getDisplay on
        // a disposed widget would throw.
        if (group == null || group.isDisposed())
            return;
        group.getDisplay().asyncExec(new UpdateOutgoingChangesRunnable(decorator));
    }

    /**
     * Carries the decorator into the deferred update, so each scheduled run applies the decorator
     * it was created with.
     */
    private class UpdateOutgoingChangesRunnable implements Runnable {
        private final PackageDetailsDecorator decorator;

        private UpdateOutgoingChangesRunnable(PackageDetailsDecorator decorator) {
            this.decorator = decorator;
        }

        public void run() {
            if (group.isDisposed())
                return;
            updatePendingPromotion(decorator);
        }
    }
    
    /**
     * Receives decorators for any package. Nulls are ignored, and only a decorator whose package
     * id matches the shown package triggers an update. Only the header changes here; the status
     * table is not rebuilt.
     */
    public void packageChanged(PackageDetailsDecorator changedDecorator) {
        if (getModelObject() == null || changedDecorator == null || changedDecorator.getDeliveryPackage() == null)
            return;
        if (getModelObject().getId().equals(changedDecorator.getDeliveryPackage().getId()) && !group.isDisposed()) {
            updateOutgoingChangesOnUIThread(changedDecorator);
        }
    }

}

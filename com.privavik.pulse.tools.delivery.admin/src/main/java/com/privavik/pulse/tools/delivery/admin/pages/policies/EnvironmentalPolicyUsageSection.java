/*
 * Shows which delivery packages use the environmental policy selected in the master section, as a
 * one-column table of package icons and titles. A selection change stores the policy and queues a
 * refresh. Model events for delivery packages also queue one, so the list follows adds, updates,
 * inbound changes and committed deletions. Each refresh runs later on the UI thread. It asks the
 * console root for active or delete-pending packages that use the policy, keeps those the access
 * check allows editing, and drops those the pack-version check flags. If none remain, the no-usage
 * composite is shown instead of the table.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class EnvironmentalPolicyUsageSection extends PolicyUsageSection {

    /**
     * The policy from the last non-empty selection, null until one arrives. The queued runnable
     * reads it when it runs, not when it is queued, so a later selection made before the run is
     * the one shown.
     */
    private EnvironmentalPolicy policy;

    public EnvironmentalPolicyUsageSection(
            Composite parent,
            IAdminDashboard dashboard,
            PoliciesMasterSection section) {

        super(parent, dashboard, section);
        // Registers for the model callbacks below. Without this, only selection changes would
        // refresh the table.
        AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        // An empty selection keeps the previous policy and leaves the table as it was.
        if (selection.isEmpty()) {
            return;
        }
        // The cast assumes the master section's selection holds EnvironmentalPolicy objects; any
        // other element type throws ClassCastException here.
        this.policy = (EnvironmentalPolicy) selection.getFirstElement();
        updateUsage();
    }

    private void updateUsage() {
        // Refreshes may be triggered from model callbacks, so the work is posted to the display
        // with asyncExec rather than run in the caller.
        if (!tableViewer.getControl().isDisposed()) {
            tableViewer.getControl().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // Checked again because the control can be disposed between queuing and
                    // running.
                    if (tableViewer.getControl().isDisposed()) {
                        return;
                    }
                    Set<DeliveryPackage> usingPackages = getPackagesUsingEnvPolicy();
                    // JetBrains packages are removed from the set in place before it becomes
                    // the input. If every package was a JetBrains package, the empty-usage
                    // composite is shown.
                    if (usingPackages != null) {
                        filterOutJetBrainsPackages(usingPackages);
                    }
                    if (usingPackages != null && !usingPackages.isEmpty()) {
                        tableViewer.setInput(usingPackages);
                        setTableCompositeActive();
                    } else {
                        setEmptyCompositeActive();
                    }
                }

                // Removing through the iterator is the only way to delete during iteration without
                // a ConcurrentModificationException. It changes the set returned by selectEditable
                // in place.
                private void filterOutJetBrainsPackages(Set<DeliveryPackage> usingPackages) {
                    Iterator<DeliveryPackage> itr = usingPackages.iterator();
                    while (itr.hasNext()) {
                        if (JetBrainsPackVersionUtil.isJetBrainsPackage(itr.next())) {
                            itr.remove();
                        }
                    }
                }

                // The filter also returns packages deleted but not yet committed, which getText
                // marks as pending. selectEditable then keeps only packages the delivery-group
                // access control lets the user edit.
                private Set<DeliveryPackage> getPackagesUsingEnvPolicy() {
                    Set<DeliveryPackage> deliveryPackages = 
                            AdminConsoleRoot.getRoot().getPackagesUsingEnvironmentalPolicy(policy, 
                                    AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
                    return AccessControlUtil.selectEditable(deliveryPackages, new DeliveryGroupBasedAccessControl());
                }

            });
        }
    }

    @Override
    protected TextKey getNoUsageMessage() {
        return EnvironmentalPoliciesKeys.USAGE_NO_USAGE_LABEL;
    }

    /**
     * Refreshes only once a policy has been chosen, since there is nothing to show before that.
     */
    public void modelAdded(VersionedModelObject vmo) {
        // refresh when a new package added
        if (vmo instanceof DeliveryPackage && policy != null) {
            updateUsage();
        }
    }

    @Override
    public void modelUpdated(VersionedModelObject vmo, ModelObject... objects) {
        // refresh when a package is updated
        for (ModelObject mo : objects) {
            if (mo instanceof DeliveryPackage && policy != null) {
                updateUsage();
                break;
            }
        }
    }

    @Override
    public void modelCommitted(VersionedModelObject vmo) {
        // refresh when package is removed
        if (vmo instanceof DeliveryPackage && vmo.isDeleted()) {
            updateUsage();
        }
    }

    /**
     * Promotion queues no refresh.
     */
    @Override
    public void modelPromoted(VersionedModelObject vmo) {
    }

    @Override
    public void modelReceivedInboundChanges(VersionedModelObject vmo) {
        // refresh when a package receives inbound changes
        if (vmo instanceof DeliveryPackage && policy != null) {
            updateUsage();
        }
    }

    @Override
    protected TraditionalTransTableVisualization<?, ?> getTableVisualization(ITransBrandingProvider branding) {
        return new UsageVisualization(branding);
    }

    /**
     * Defines the single column; its header key comes from AccessPoliciesKeys.
     */
    private enum UsageColumns {
        USAGE(AccessPoliciesKeys.USAGE_TABLE_COLUMN);

        private TextKey headerKey;

        private UsageColumns(TextKey headerKey) {
            this.headerKey = headerKey;
        }

        public TextKey getHeaderKey() {
            return headerKey;
        }
    }

    private class UsageVisualization extends TraditionalTransTableVisualization<DeliveryPackage, UsageColumns> {

        public UsageVisualization(ITransBrandingProvider branding) {
            super("usage", branding, UsageColumns.class);
        }

        @Override
        protected Image getImage(DeliveryPackage vmo, UsageColumns column) {
            switch (column) {
                case USAGE:
                    // The icon comes from the package's details decorator at 16x16, matching the
                    // 18-pixel row height below.
                    PackageDetailsDecorator decorator = vmo.getDecorator(PackageDetailsDecorator.class, vmo);
                    return decorator.getPackageImage(ImageSize.SIZE_16x16);
            }
            return null;
        }

        @Override
        protected String getText(DeliveryPackage vmo, UsageColumns column) {
            // Branded packages show their title, with a suffix while deleted. For example, a
            // deleted package titled Core reads "Core (Deleted, pending commit)". Unbranded
            // packages show the bare id, with no suffix even when deleted.
            switch (column) {
                case USAGE:
                    String title;
                    if (vmo.getBranding() != null) {
                        title = vmo.getBranding().getTitle();
                        if (vmo.isDeleted()) {
                            title += " (Deleted, pending commit)";
                        }
                        return title;
                    }
                    return vmo.getId();
            }
            return null;
        }

        @Override
        protected int compare(DeliveryPackage vmo1, DeliveryPackage vmo2) {
            // Titles are compared only when both packages have branding. Branded packages come
            // before unbranded ones, and two unbranded packages are ordered by id.
            if (vmo1.getBranding() != null && vmo2.getBranding() != null) {
                String title1 = vmo1.getBranding().getTitle();
                String title2 = vmo2.getBranding().getTitle();
                // String.compareTo is case-sensitive, so a title starting with a lowercase letter
                // sorts after every title starting with an uppercase one; for example, "beta"
                // comes after "Zeta".
                return title1.compareTo(title2);
            } else if (vmo1.getBranding() != null || vmo2.getBranding() != null) {
                return vmo1.getBranding() != null ? -1 : 1;
            } else {
                return vmo1.getId().compareTo(vmo2.getId());
            }
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData(UsageColumns column, TransTableViewer table) {
            // A weight of 100 on the only column gives it the full table width.
            return new ColumnWeightData(100);
        }

        @Override
        protected String getColumnHeader(UsageColumns column) {
            // The header text is resolved from the dashboard configuration, not hard-coded.
            return getDashboard().getConfiguration().get(column.getHeaderKey());
        }

        @Override
        protected int getRowHeight() {
            return 18;
        }
    }
}

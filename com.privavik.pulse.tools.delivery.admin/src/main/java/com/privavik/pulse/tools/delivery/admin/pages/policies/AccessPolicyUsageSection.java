/*
 * Lists the delivery packages that use the access policy selected in the master section.
 * selectionChanged remembers the first selected policy and calls updateUsage. updateUsage queues
 * work on the display thread that asks AdminConsoleRoot for active or delete-pending packages
 * using that policy, narrows them with AccessControlUtil.selectEditable under delivery-group
 * access control, and then shows either the table or the empty composite. The constructor
 * registers the section as a versioned model listener, so package changes re-run the same query.
 * UsageVisualization draws each package with its decorator image and branded title.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;

import java.util.Set;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class AccessPolicyUsageSection extends PolicyUsageSection {

	/**
	 * Holds the last policy from a non-empty selection. It is null until the first selection, and
	 * modelAdded, modelReceivedInboundChanges and modelUpdated skip refreshing while it is null.
	 */
	private AccessPolicy policy;

	public AccessPolicyUsageSection(Composite parent,
			IAdminDashboard dashboard, PoliciesMasterSection policiesGroup) {
		super(parent, dashboard, policiesGroup);
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
	}

	/* Selection events */
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		// An empty selection keeps the previous policy and leaves the table as it is.
		if (selection.isEmpty()) {
			return;
		}
		// Only the first element counts, so a multi-selection shows usage for the first policy
		// only.
		policy = (AccessPolicy) selection.getFirstElement();
		updateUsage();
	}

	private void updateUsage() {
		// The check comes before getDisplay because SWT throws when a disposed control is asked
		// for its display.
		if (!tableViewer.getControl().isDisposed()) {
			tableViewer.getControl().getDisplay().asyncExec(new Runnable() {

				public void run() {
					// The section can be disposed between queuing and running, so the check is
					// repeated here.
					if (tableViewer.getControl().isDisposed()) {
						return;
					}
					// The policy is read when the runnable runs, not when it is queued, so several
					// queued refreshes all use the latest selection.
					Set<DeliveryPackage> packages = AccessControlUtil
							.selectEditable(
									AdminConsoleRoot.getRoot()
											.getPackagesUsingAccessPolicy(
													policy,
													AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT),
									new DeliveryGroupBasedAccessControl());
					if (packages == null || packages.isEmpty()) {
						setEmptyCompositeActive();
					} else {
						tableViewer.setInput(packages);
						setTableCompositeActive();
					}
				}
			});
		}
	}

	@Override
	protected TextKey getNoUsageMessage() {
		return AccessPoliciesKeys.USAGE_NO_USAGE_LABEL;
	}

	/* Model object changed events */
	public void modelAdded(VersionedModelObject object) {
		if (object instanceof DeliveryPackage && policy != null) {
			updateUsage();
		}
	}

	public void modelCommitted(VersionedModelObject object) {
		// Only a committed package that is marked deleted triggers a refresh; other commits change
		// nothing here.
		if (object instanceof DeliveryPackage && object.isDeleted()) {
			updateUsage();
		}
	}

	public void modelPromoted(VersionedModelObject object) {
	}

	public void modelReceivedInboundChanges(VersionedModelObject object) {
		if (object instanceof DeliveryPackage && policy != null) {
			updateUsage();
		}
	}

	public void modelUpdated(VersionedModelObject object,
			ModelObject... children) {
		// The loop breaks after the first package child, so one event refreshes at most once. A
		// package passed only as the updated object itself, not as a child, does not trigger a
		// refresh.
		for (ModelObject child : children) {
			if (child instanceof DeliveryPackage && policy != null) {
				updateUsage();
				break;
			}
		}
	}

	/* Table stuff */

	@Override
	protected TraditionalTransTableVisualization<?, ?> getTableVisualization(
			ITransBrandingProvider branding) {
		return new UsageVisualization(branding);
	}

	/**
	 * There is a single column, whose header text key is resolved through the dashboard
	 * configuration in getColumnHeader.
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

	private class UsageVisualization extends
			TraditionalTransTableVisualization<DeliveryPackage, UsageColumns> {
		public UsageVisualization(ITransBrandingProvider branding) {
			super("usage", branding, UsageColumns.class);
		}

		@Override
		protected Image getImage(DeliveryPackage instance, UsageColumns column) {
			switch (column) {
			case USAGE:
				// The image comes from the package's details decorator at 16x16; any other column
				// gets no image.
				PackageDetailsDecorator detailsDecorator = instance
						.getDecorator(PackageDetailsDecorator.class, instance);
				return detailsDecorator.getPackageImage(ImageSize.SIZE_16x16);
			default:
				return null;
			}
		}

		@Override
		protected String getText(DeliveryPackage instance, UsageColumns column) {
			switch (column) {
			case USAGE:
				if (instance.getBranding() != null) {
					String title = instance.getBranding().getTitle();
					// For example, a deleted package titled "Tools" shows "Tools (Deleted, pending
					// commit)". Unbranded packages show their id with no suffix, even when
					// deleted.
					if (instance.isDeleted())
						title += " (Deleted, pending commit)";
					return title;
				} else
					return instance.getId();
			default:
				return null;
			}
		}

		@Override
		protected int compare(DeliveryPackage p1, DeliveryPackage p2) {
			// Titles decide only when both packages have branding. Branded packages come before
			// unbranded ones, and two unbranded packages are ordered by id.
			if (p1.getBranding() != null && p2.getBranding() != null) {
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because 'Z'
				// (90) is less than 'a' (97).
				return p1.getBranding().getTitle()
						.compareTo(p2.getBranding().getTitle());
			}
			if (p1.getBranding() != null || p2.getBranding() != null) {
				return p1.getBranding() != null ? -1 : 1;
			}
			return p1.getId().compareTo(p2.getId());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(UsageColumns column,
				TransTableViewer viewer) {
			return new ColumnWeightData(100);
		}

		@Override
		protected String getColumnHeader(UsageColumns column) {
			return getDashboard().getConfiguration()
					.get(column.getHeaderKey());
		}

		@Override
		protected int getRowHeight() {
			// Two more than the 16x16 package icon drawn in the column.
			return 18;
		}
	}

}

/*
 * Shows a delivery package's promotion history as a two-column table of label and value rows, with
 * a free-text label under it, all inside a titled group. doCreateControls builds the group, viewer
 * and label, and it must run first because the refresh path writes to those fields. modelUpdated
 * filters change notices and passes them to modelChanged, which fetches the package's promotions
 * from AdminConsoleRoot and rebuilds the rows in updateStatus. Every caption and message is read
 * from the dashboard configuration by PackageDetailsKeys entries.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackagePromotionStatusSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Column keys for StatusVisualization; its text and header switches branch on them, and the
	 * base class is given the enum class.
	 */
	private static enum StatusColumn {
		DESCRIPTION, VALUE
	};

	private TransGroup group;

	private TransTableViewer viewer;

	private TransLabel fullStatus;

	/**
	 * One table row: a configured caption and its formatted value.
	 */
	private class PromotionStatus {
		public final String description;
		public final String value;

		public PromotionStatus(String description, String value) {
			this.description = description;
			this.value = value;
		}
	}

	private final class StatusVisualization extends
			TraditionalTransTableVisualization<PromotionStatus, StatusColumn> {

		public StatusVisualization(ITransBrandingProvider branding) {
			super("status", branding, StatusColumn.class);
		}

		/**
		 * Picks the row field for the column; the trailing null is reached only for a constant
		 * without a case.
		 */
		@Override
		protected String getText(PromotionStatus message, StatusColumn column) {
			switch (column) {
			case DESCRIPTION:
				return message.description;
			case VALUE:
				return message.value;
			}
			return null;
		}

		/**
		 * Both columns get weight 50, so they split the table width evenly.
		 */
		@Override
		protected ColumnLayoutData getColumnLayoutData(StatusColumn column,
				TransTableViewer tableViewer) {
			return new ColumnWeightData(50);
		}

		@Override
		protected String getColumnHeader(StatusColumn column) {
			switch (column) {
			case DESCRIPTION:
				return getDashboard().getConfiguration().get(
						PackageDetailsKeys.PROMOTE_STATUS_DESCRIPTION_HEADER);
			case VALUE:
				return getDashboard().getConfiguration().get(
						PackageDetailsKeys.PROMOTE_STATUS_VALUE_HEADER);
			}
			return null;
		}

		/**
		 * Compares rows by description alone with String.compareTo, so two rows with the same
		 * caption compare as equal.
		 */
		@Override
		protected int compare(PromotionStatus e1, PromotionStatus e2) {
			return e1.description.compareTo(e2.description);
		}

	}

	public PackagePromotionStatusSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("statusgroup", getDashboard().getBranding(),
				parent);
		// Fills the width but takes no extra height; heightHint 120 sets the group's preferred
		// height.
		GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupData.heightHint = 120;
		group.setLayoutData(groupData);
		GridLayout statusGroupLayout = new GridLayout();
		// The utility returns the layout to use, so its result replaces the fresh one before
		// spacing is set.
		statusGroupLayout = GridLayoutUtil
				.toGroupWithTableLayout(statusGroupLayout);
		statusGroupLayout.verticalSpacing = 2;
		group.setLayout(statusGroupLayout);
		group.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.PROMOTE_STATUS_GROUP_TITLE));

		viewer = new StatusVisualization(getDashboard().getBranding())
				.createViewer(group);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTable().setLayoutData(gd);

		// Lets setInput take the List that updateStatus builds.
		viewer.setContentProvider(new ArrayContentProvider());

		fullStatus = new TransLabel(getDashboard().getBranding(), group);
		fullStatus.setBackgroundContributor(group);
		gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd.horizontalIndent = 4;
		fullStatus.setLayoutData(gd);

		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... updatedObjects) {
		DeliveryPackage modelObject = getModelObject();
		for (ModelObject object : updatedObjects) {
			if (object instanceof DeliveryPackage) {
				if (modelObject == null
						|| ((DeliveryPackage) object).getId().equals(
								modelObject.getId())) {
					modelChanged();
				}
			}
		}
	}

	@Override
	protected void modelChanged() {
		DeliveryPackage modelObject = getModelObject();
		// With no package set, nothing is fetched and the table keeps its earlier rows.
		if (modelObject != null) {
			SortedSet<PackagePromotion> promotions = AdminConsoleRoot.getRoot()
					.getPackagePromotions(modelObject);
			updateStatus(promotions);
		}
	}

	/**
	 * Builds up to six rows. Example: last element B failed, earlier A succeeded: rows are B's
	 * start time and version, then A's finish time and version, then installer rows. If every
	 * promotion failed, only B's two rows appear and the never-promoted text is shown.
	 */
	private void updateStatus(SortedSet<PackagePromotion> promotions) {
		List<PromotionStatus> elements = new ArrayList<PromotionStatus>();
		PackagePromotion usePromoData = null;
		// Cleared first so text from an earlier refresh does not stay when this state sets none.
		fullStatus.setText("");
		if (promotions.isEmpty()) {
			fullStatus.setText(getDashboard().getConfiguration().get(
					PackageDetailsKeys.PROMOTE_NO_PROMOTE_MESSAGE));
			// An empty list empties the table before the early return.
			viewer.setInput(elements);
			group.layout(true);
			return;
		}

		// Uses the default pattern and locale for every date row.
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		PackagePromotion packagePromotion = promotions.last();
		// status 4 marks a failed promotion
		if (packagePromotion.getStatus().matches(IStatus.ERROR)) {
			// check previous promotion in history
			if (promotions.size() > 1) {
				// Walks the array backwards from its last index; that first element is the failed
				// one, which the ERROR test skips.
				PackagePromotion[] pp = promotions
						.toArray(new PackagePromotion[0]);
				for (int i = pp.length - 1; i >= 0; i--) {
					if (pp[i].getStatus().matches(IStatus.ERROR))
						continue;
					usePromoData = pp[i];
					break;
				}
			}
			if (usePromoData == null) {
				fullStatus.setText(getDashboard().getConfiguration().get(
						PackageDetailsKeys.PROMOTE_NEVER_PROMOTED_MESSAGE));
			}
			// Failure rows use the failed promotion's start time, while in-production rows use a
			// finish time.
			long promotionDate = packagePromotion.getPromotionStartedAt();
			elements.add(new PromotionStatus(getDashboard()
					.getConfiguration()
					.get(PackageDetailsKeys.PROMOTE_STATUS_FAIL_ON_TEXT),
					dateFormat.format(new Date(promotionDate))));
			elements.add(new PromotionStatus(getDashboard()
					.getConfiguration()
					.get(PackageDetailsKeys.PROMOTE_STATUS_FAIL_VERSION_TEXT),
					packagePromotion.getPackageVCVersion()));
			group.layout(true);
		} else {
			// The last element did not fail, so it supplies the in-production rows directly.
			usePromoData = packagePromotion;
		}

		if (usePromoData != null) {
			long deployDate = usePromoData.getPromotionFinishedAt();
			elements.add(new PromotionStatus(
					getDashboard()
							.getConfiguration()
							.get(PackageDetailsKeys.PROMOTE_STATUS_INPRODUCT_ON_TEXT),
					dateFormat.format(new Date(deployDate))));
			elements.add(new PromotionStatus(
					getDashboard()
							.getConfiguration()
							.get(PackageDetailsKeys.PROMOTE_STATUS_INPRODUCT_VERSION_TEXT),
					usePromoData.getPackageVCVersion()));

			PackagePromotion useInstallerData = null;

			// find last installer promotion
			if (!usePromoData.isInstallersBuilt()) {
				PackagePromotion[] pp = promotions
						.toArray(new PackagePromotion[promotions.size()]);
				// Scans every element from the end, failed ones included, and takes the first one
				// that has installers built.
				for (int i = promotions.size() - 1; i >= 0; i--) {
					if (pp[i].isInstallersBuilt()) {
						useInstallerData = pp[i];
						break;
					}
				}
			} else {
				useInstallerData = usePromoData;
			}

			// When no promotion has installers built, no installer rows are added.
			if (useInstallerData != null) {
				deployDate = useInstallerData.getInstallersBuiltOn();
				elements.add(new PromotionStatus(
						getDashboard()
								.getConfiguration()
								.get(PackageDetailsKeys.PROMOTE_STATUS_INSTALLERS_BUILT_ON_TEXT),
						dateFormat.format(new Date(deployDate))));
				elements.add(new PromotionStatus(
						getDashboard()
								.getConfiguration()
								.get(PackageDetailsKeys.PROMOTE_STATUS_INSTALLERS_VERSION_TEXT),
						useInstallerData.getPackageVCVersion()));
			}
		}

		// Lays the group out again for the new label text, then gives the viewer the finished
		// rows.
		group.layout(true);
		viewer.setInput(elements);
	}

}

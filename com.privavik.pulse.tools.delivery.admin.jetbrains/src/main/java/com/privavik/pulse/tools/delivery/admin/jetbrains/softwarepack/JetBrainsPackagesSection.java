/*
 * Provides the packages table for JetBrains delivery packages by plugging an IntelliJ-specific
 * visualization into PackagesSection. The visualization maps each JetBrainsPackageDetailsColumn to
 * an image, cell text, header and width weight. It sorts rows by title, then by id, and draws rows
 * 26 pixels high with the shared PackagesTableRenderer.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesTableRenderer;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class JetBrainsPackagesSection extends PackagesSection{

	public JetBrainsPackagesSection(Composite parent,
			ITransBrandingProvider provider, IAdminDashboard dashboard) {
		super(parent, provider, dashboard, false);
	}

	/**
	 * Factory hook: the base section builds its table from the visualization returned here.
	 */
	protected TraditionalTransTableVisualization<DeliveryPackage, ?> createPackagesVisualization() {
		return new IntelliJPackagesVisualization();
	}
	
	public class IntelliJPackagesVisualization extends
			TraditionalTransTableVisualization<DeliveryPackage, JetBrainsPackageDetailsColumn> {

		public IntelliJPackagesVisualization() {
			super("packagelist", getDashboard().getBranding(),
					JetBrainsPackageDetailsColumn.class);
		}

		@Override
		protected Image getImage(DeliveryPackage d, JetBrainsPackageDetailsColumn column) {
			// Only the NAME and STATE columns show images, both taken from the package's
			// PackageDetailsDecorator at 24x24; every other column gets null.
			if (column == JetBrainsPackageDetailsColumn.NAME)
				return d.getDecorator(
						PackageDetailsDecorator.class, d).getPackageImage(ImageSize.SIZE_24x24);
			if (column == JetBrainsPackageDetailsColumn.STATE)
				return d.getDecorator(
						PackageDetailsDecorator.class, d).getStateImage(
						getDashboard(), ImageSize.SIZE_24x24);

			return null;
		}

		protected String getText(DeliveryPackage d, JetBrainsPackageDetailsColumn column) {
			// NAME and STATE text comes from the decorator, and BASEDON shows the title of the
			// primary pack the package references. A column not matched here yields an empty
			// string.
			switch (column) {
			case NAME:
				return d.getDecorator(
						PackageDetailsDecorator.class, d).getName();
			case BASEDON:
				return d.getPrimaryPackReference().getBranding().getTitle(); 
			case STATE:
				return d.getDecorator(
						PackageDetailsDecorator.class, d).getStateText();
			case USAGE:
				return calculateUsage(d);
			}
			return "";
		}

		/**
		 * First checks whether the package has ever gone live: no history, no latest commit, or a
		 * latest version of "0.0.0" gives "Not yet live". After that, a missing metrics entity, a
		 * missing usage value, or a count of zero gives "Never used"; otherwise a count of 12
		 * yields "12 uses".
		 */
		private String calculateUsage(DeliveryPackage d) {
			DeliveryDataService dds = DeliveryDataService.getInstance();
			History history = dds.getVersionHistoryFor(d);
			if (history == null
					|| history.getLatestCommit() == null
					|| history.getLatestCommit().getVersion().equals("0.0.0"))
				return "Not yet live";

			GlobalMetricsEntity sm = AdminConsoleRoot.getRoot().getMetrics(
					GlobalMetricsEntityType.PACKAGE, d.getId());
			if (sm == null)
				return "Never used";
			GlobalMetricsEntityValue mev = sm
					.getValue(GlobalMetricsEntityValueType.USAGE);
			if (mev == null || mev.getCount() == 0)
				return "Never used";
			return "" + mev.getCount() + " uses";
		}

		@Override
		protected int compare(DeliveryPackage d1, DeliveryPackage d2) {
			int comp = d1.getBranding().getTitle()
					.compareToIgnoreCase(d2.getBranding().getTitle());
			if (comp != 0)
				return comp;
			return d1.getId().compareTo(d2.getId());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(JetBrainsPackageDetailsColumn column,
				TransTableViewer viewer) {
			// Column widths are shared in proportion to each column's weight instead of being
			// fixed pixel sizes.
			return new ColumnWeightData(column.getWeight());
		}

		@Override
		protected String getColumnHeader(JetBrainsPackageDetailsColumn column) {
			return column.getName();
		}

		@Override
		protected int getRowHeight() {
			return 26;
		}

		@Override
		protected ITransTableRenderer getRenderer() {
			// The renderer receives the same row height the table reports, so drawn cells match
			// the row size.
			return new PackagesTableRenderer(getRowHeight());
		}
	}
}

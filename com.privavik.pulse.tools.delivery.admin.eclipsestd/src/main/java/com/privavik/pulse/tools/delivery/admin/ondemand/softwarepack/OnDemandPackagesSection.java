/*
 * Supplies the on-demand variant of the packages table: the superclass is built with false as its
 * last argument, and createPackagesVisualization returns an inner visualization that renders each
 * DeliveryPackage as one row. Name, targets and state text, plus the name and state icons, come
 * from the package's PackageDetailsDecorator. The usage column is instead computed from the
 * package's version history and its global package metrics. Rows sort by branding title ignoring
 * case, then by id, and each column's width comes from that column's own weight.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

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
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesTableRenderer;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class OnDemandPackagesSection extends PackagesSection {
	public OnDemandPackagesSection(Composite parent, ITransBrandingProvider brandning, IAdminDashboard dashboard) {
		super(parent, brandning, dashboard, false);
	}
	
	protected TraditionalTransTableVisualization<DeliveryPackage, ?> createPackagesVisualization() {
		return new OnDemandPackagesVisualization();
	}
	
	protected AdminHelpLink getHelpLink() {
		return AdminHelpLink.on_demand_packages;
	}

	/**
	 * Declared as an inner (non-static) class so its constructor can reach the enclosing section's
	 * getDashboard() for branding.
	 */
	public class OnDemandPackagesVisualization extends TraditionalTransTableVisualization<DeliveryPackage, OnDemandPackageDetailsColumn> {

		public OnDemandPackagesVisualization() {
			// The visualization can only be created after the enclosing section exists, since
			// getDashboard() is read here; "packagelist" is the name handed to the base
			// visualization.
			super("packagelist", getDashboard().getBranding(), OnDemandPackageDetailsColumn.class);
		}
		
		
		/**
		 * Only the NAME and STATE columns get icons, both at 24x24; every other column returns
		 * null and so shows no image.
		 */
		protected Image getImage(DeliveryPackage deliveryPackage, OnDemandPackageDetailsColumn column) {
			if(column == OnDemandPackageDetailsColumn.NAME) {
				return deliveryPackage.getDecorator(PackageDetailsDecorator.class,deliveryPackage).getPackageImage(ImageSize.SIZE_24x24);
				
			}else if(column == OnDemandPackageDetailsColumn.STATE) {
				return deliveryPackage.getDecorator(PackageDetailsDecorator.class,deliveryPackage).getStateImage(getDashboard(),ImageSize.SIZE_24x24);
			}else {
				return null;
			}
		}
		
		

		/**
		 * NAME, TARGETS and STATE delegate to the decorator, USAGE is computed locally, and any
		 * other column falls through to an empty string.
		 */
		protected String getText(DeliveryPackage deliveryPackage, OnDemandPackageDetailsColumn column) {
			switch(column) {
				case NAME:
					return deliveryPackage.getDecorator(PackageDetailsDecorator.class,deliveryPackage).getName();
				case TARGETS:
					return deliveryPackage.getDecorator(PackageDetailsDecorator.class,deliveryPackage).getTargetsText();
				case STATE:
					return deliveryPackage.getDecorator(PackageDetailsDecorator.class,deliveryPackage).getStateText();
				case USAGE:
					return calculateUsage(deliveryPackage);
				default:
					return "";
			}
		}
		
		/**
		 * Yields one of three texts: "Not yet live" when there is no history, no latest commit, or
		 * the latest commit is version "0.0.0"; "Never used" when the package is live but has no
		 * metrics entity or a usage count of 0; otherwise the count, so a usage count of 12 gives
		 * "12 uses".
		 */
		private String calculateUsage(DeliveryPackage dp) {
			String isLive = "";
			// Check if the package has ever been committed to live.
			History dpVersionHistory = DeliveryDataService.getInstance().getVersionHistoryFor(dp);	
			// The null checks short-circuit from left to right, so getLatestCommit() is only
			// called on a non-null history and getVersion() only on a non-null commit.
			if ((dpVersionHistory == null) || (dpVersionHistory.getLatestCommit() == null) || 
				(dpVersionHistory.getLatestCommit().getVersion().equals("0.0.0")))
				isLive = "Not yet live";
			else {
				// Metrics are looked up under the PACKAGE entity type by the package id, not by
				// the package's title.
				GlobalMetricsEntity dpMetrics = AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.PACKAGE,
						dp.getId());
				
				// If we have no indication of usage
				if (dpMetrics == null)
					isLive = "Never used";
				else { 
					GlobalMetricsEntityValue usage = dpMetrics.getValue(GlobalMetricsEntityValueType.USAGE);
					if ((usage == null) || (usage.getCount() == 0))
						isLive = "Never used";
					else
						isLive = usage.getCount() + " uses";
				}
			}
			
			return isLive;
		}


		/**
		 * The id tie-break gives packages whose titles differ only in case, such as "Tools" and
		 * "tools", a fixed order instead of comparing as equal.
		 */
		protected int compare(DeliveryPackage deliveryPackage1, DeliveryPackage deliveryPackage2) {
			int comparedNames = deliveryPackage1.getBranding().getTitle().compareToIgnoreCase(deliveryPackage2.getBranding().getTitle());
			if(comparedNames != 0) return comparedNames;
		
			return deliveryPackage1.getId().compareTo(deliveryPackage2.getId());
		}

		protected ColumnLayoutData getColumnLayoutData(OnDemandPackageDetailsColumn column, TransTableViewer viewer) {
			return new ColumnWeightData(column.getWeight());
		}

		protected String getColumnHeader(OnDemandPackageDetailsColumn column) {
			return column.getName();
		}
		
		/**
		 * 26 pixels is two more than the 24x24 icons returned by getImage.
		 */
		protected int getRowHeight() {
			return 26;
		}
		
		protected ITransTableRenderer getRenderer() {
			// The renderer receives the same row height, so its drawing matches the table's rows.
			return new PackagesTableRenderer(getRowHeight());
		}
	
	}
}

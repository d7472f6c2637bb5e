/*
 * Shows a two-column table of install and 30-day usage metrics for one software pack and refreshes
 * it when eclipse standard licenses change. setSoftwarePack stores the pack, sums the seats of the
 * relevant unexpired licenses, and builds the metric rows from the pack's global metrics. Metrics
 * that are missing are filled with "0" or "-" rows, so the install count, first install, last
 * install and usage rows still appear without data. The rows reach the table through
 * Display.asyncExec, which runs the update on the UI thread even when a model-listener callback
 * starts it. The section registers itself as an inbound model listener when constructed and
 * unregisters when its group is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTable;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackSection;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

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
import org.eclipse.swt.widgets.Display;

public class OnDemandPackagesUsageSection extends SoftwarePackSection implements IInboundModelObjectsListener {
	

	private TransGroup group;
	private IAdminDashboard dashboard;
	private TransTableViewer usageMetricsViewer;
	/**
	 * Holds the pack last passed to setSoftwarePack; the model listener refreshes from it, and it
	 * stays null until setSoftwarePack is first called.
	 */
	private SoftwarePack cSoftwarePack;
	/**
	 * A license change refreshes the table only while the current pack's id equals this value.
	 */
	private static final String ON_DEMAND_ID = "on-demand";
	/**
	 * A license carrying this parameter at all triggers a refresh in the listener, but only a
	 * value of "true" adds its seats to the total.
	 */
	private static final String ECLIPSE_STANDARD_LICENSE = "eclipse.standard.license";

	
	
	/**
	 * Column headers are text keys, resolved through the dashboard configuration in
	 * getColumnHeader.
	 */
	private enum MetricsColumns {
		NAME(PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_USAGE_METRIC_COLUMN), 
		DETAILS(PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_USAGE_DETAILS_COLUMN);
		
		private TextKey header;
		
		private MetricsColumns(TextKey header) {
			this.header = header;
		}
		
		public TextKey getHeader() {
			return header;
		}
	};
	
	
	/**
	 * One table row: a label and an already formatted value; both are set once in the constructor
	 * and never change.
	 */
	private class SoftwarePackMetric 
	{
		public final String name;
		public final String value;
		
		public SoftwarePackMetric(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}
	
	/**
	 * Rows sort by label text, so display order follows the configured label strings rather than
	 * the order rows were added; every column has weight 100, giving equal widths.
	 */
	private class UsageMetricsVisualization extends TraditionalTransTableVisualization<SoftwarePackMetric, MetricsColumns>
	{
		public UsageMetricsVisualization(ITransBrandingProvider brandingProvider) {
			super("usagemetrics", brandingProvider, MetricsColumns.class);
		}
		
		protected String getText(SoftwarePackMetric metric, MetricsColumns column) {
			switch(column) {
			case NAME:
				return metric.name;
			case DETAILS:
				return metric.value;		
			}
			
			return null;
		}
		
		protected int compare(SoftwarePackMetric result1, SoftwarePackMetric result2) {
			return result1.name.compareTo(result2.name);		
		}
		
		protected ColumnLayoutData getColumnLayoutData(MetricsColumns column, TransTableViewer viewer) {
			return new ColumnWeightData(100);
		}
		
		protected String getColumnHeader(MetricsColumns column) {
			switch(column) {
			case NAME:
				return dashboard.getConfiguration().get(column.getHeader());
			case DETAILS:
				return dashboard.getConfiguration().get(column.getHeader());
			}
			
			return null;
		}
	}
	
	/**
	 * The group and viewer are built right away, before any pack is set; the table then stays
	 * empty until setSoftwarePack supplies rows.
	 */
	public OnDemandPackagesUsageSection(Composite parent, IAdminDashboard dashboard, IConfigurationContext configurationContext) {
		this.dashboard = dashboard;
		this.group = new TransGroup("usagegroup", dashboard.getBranding(), parent);
		this.group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		this.group.setLayoutData(GridLayoutUtil.toGroupData(new GridData(SWT.FILL, SWT.FILL, true, true)));
		this.group.setText(dashboard.getConfiguration().get(PackageDetailsKeys.ON_DEMAND_PACKAGE_USAGE_GROUP_TITLE));
		
		usageMetricsViewer = new UsageMetricsVisualization(dashboard.getBranding()).createViewer(group);
		usageMetricsViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// ArrayContentProvider accepts a collection as input, which lets updateLicenseUsage pass
		// its List straight to setInput.
		usageMetricsViewer.setContentProvider(new ArrayContentProvider());
		
		
		// Listen for changes to the model so we can refresh our view 
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		this.group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Removing the listener when the group is disposed stops the data service from
				// calling back into a section whose widgets are gone.
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(OnDemandPackagesUsageSection.this);
			}
		});
		
	}
	

	@Override
	protected void setSoftwarePack(SoftwarePack softwarePack) {			
		// The pack is stored before the update so later license changes can refresh the same pack;
		// the seat total is recomputed from the root on each call.
		cSoftwarePack = softwarePack;
		// Get the number of licenses available
		int totalLicenseCount = countLicenses(AdminConsoleRoot.getRoot().getLicenses());
		updateLicenseUsage(cSoftwarePack, totalLicenseCount);
	}

	@Override
	protected void setSoftwarePackFamily(SoftwarePackFamily softwarePackFamily) {
		// This section works with single packs only, so any family call fails immediately.
		throw new IllegalStateException("Not to be used with software pack families");
	}
	
	
	/**
	 * The two flags record whether an INSTALL_ALLTIME or a USAGE value was seen, so defaults are
	 * added afterwards only for what is missing; the list is final so the Runnable below can
	 * capture it.
	 */
	private void updateLicenseUsage(final SoftwarePack softwarePack, final int totalLicenseCount)
	{
		final List<SoftwarePackMetric> metrics = new ArrayList<SoftwarePackMetric>();
		
		boolean installMetrices = false;
		boolean usageMetrices = false;
		
		
		GlobalMetricsEntity metricsEntity = AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.PACK, softwarePack.getId());
		
		// An absent entity, or a null or empty value set, adds nothing here; both default blocks
		// below then fill the whole table.
		if ((metricsEntity == null) || (metricsEntity.getValues() == null) || (metricsEntity.getValues().isEmpty()))		
			;//Add '-' placeholders
		else {
			SortedSet<GlobalMetricsEntityValue> metricValues = metricsEntity.getValues();
			for (GlobalMetricsEntityValue metric : metricValues) {
				
				// All time metrics
				if (metric.getType() == GlobalMetricsEntityValueType.INSTALL_ALLTIME) {
					// Total number of installs
					metrics.add(
							new SoftwarePackMetric(
									dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_ALL_INSTALLS_TEXT), 
									MessageFormat.format(dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_INSTALL_COUNT_TEXT), metric.getCount())
									));			
					
					// Time of first and date of last install
					SimpleDateFormat formatter = new SimpleDateFormat();
					
					// first and last are passed to Date as millisecond times and formatted with
					// SimpleDateFormat's default pattern for the default locale; a value of 0 is
					// shown as "-" instead of a date.
					final long first = metric.getFirst();
					long last = metric.getLast();

					if (first == 0)
						metrics.add(
								new SoftwarePackMetric(
										dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT), 
										"-"
										));
					else
						metrics.add(
								new SoftwarePackMetric(
										dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT), 
										formatter.format(new Date(first))
										));
					
					if (last == 0)
						metrics.add(
								new SoftwarePackMetric(
										dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT), 
										"-"
										));
					else
						metrics.add(
								new SoftwarePackMetric(
										dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT), 
										formatter.format(new Date(last))
										));
					
					installMetrices = true;	
				}
				
				// Usage for last 30 days
				else if (metric.getType() == GlobalMetricsEntityValueType.USAGE) {
					String usageString;
					// When License.isUnbounded reports the total as unbounded, the text receives
					// only the count; otherwise it receives the count and the total, so 7 uses
					// against 10 seats formats with arguments 7 and 10.
					if (License.isUnbounded(totalLicenseCount))
						usageString = MessageFormat.format(
								dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_LICENSE_UNBOUNDED_USAGE_COUNT_TEXT), 
								metric.getCount()
								);
					else
						usageString = MessageFormat.format(
								dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_LICENSE_USAGE_COUNT_TEXT), 
								metric.getCount(),
								totalLicenseCount
								);
					
					
					metrics.add(
							new SoftwarePackMetric(
									dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_LAST_30_USAGE_TEXT), 
									usageString
									));
					
					usageMetrices = true;
				}
				
				// Other metric types are ignored
			}
		}
		
		// Need to have the usage metrics added otherwise they won't get shown
		if (!installMetrices) {
			// These three rows stand in for INSTALL_ALLTIME when no such value exists, with "0" as
			// the install count and "-" for both dates.
			metrics.add(
					new SoftwarePackMetric(
							dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_ALL_INSTALLS_TEXT), 
							MessageFormat.format(dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_INSTALL_COUNT_TEXT), "0")
							));
			
			metrics.add(
					new SoftwarePackMetric(
							dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT), 
							"-"
							));
			
			metrics.add(
					new SoftwarePackMetric(
							dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT), 
							"-"
							));
					
		}
		
		if (!usageMetrices) {
			// The default usage row always uses the bounded usage text, with "0" and the seat
			// total as its arguments.
			metrics.add(
					new SoftwarePackMetric(
							dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_LAST_30_USAGE_TEXT), 
							MessageFormat.format(dashboard.getConfiguration().get(AdminConsoleKeys.METRICS_LICENSE_USAGE_COUNT_TEXT), "0", totalLicenseCount)
							));			
		}
		
		// If the table or its display is already disposed, the computed rows are dropped and no
		// update is posted.
		final TransTable swtTable = usageMetricsViewer.getTable();
		if(!swtTable.isDisposed()) {
			final Display display = swtTable.getDisplay();
			if(display != null && !display.isDisposed()) {
				display.asyncExec(new Runnable() {
					public void run() {
						usageMetricsViewer.setInput(metrics);
					}
				});
			}
		}
	}
	
	
	public Control getControl() {
		return group;
	}
	



	/**
	 * The snapshot changes are merged into changedObjects so that one loop covers both sets.
	 */
	public void receivedInboundModelChanges(final Set<ModelObject> changedObjects, final Set<ModelObject> changedObjectsFromSnapshot) {
		changedObjects.addAll(changedObjectsFromSnapshot);
		
		for (ModelObject mo : changedObjects) {
			// Only interested in standard eclipse licenses
			if (mo instanceof License) {
				License l = (License)mo;
				// The loop breaks after the first license that carries the parameter, so many
				// changed licenses cause at most one refresh. A refresh happens only when the
				// current pack's id is "on-demand"; a null pack is logged as severe, and any other
				// pack is skipped without a message.
				if (l.getParameter(ECLIPSE_STANDARD_LICENSE) != null) {
					// Update the view
					int totalLicenseCount = countLicenses(AdminConsoleRoot.getRoot().getLicenses());
					if (cSoftwarePack != null && cSoftwarePack.getId().equals(ON_DEMAND_ID))
						updateLicenseUsage(cSoftwarePack, totalLicenseCount);
					else if (cSoftwarePack == null)
						DeliveryLog.admin().log(Level.SEVERE,"Software pack must not be null when refreshing license count");
					break;
				}
			}			
		}
	}


	/* Counts the seats of the licenses that are not expired.
	 * 
	 * Licenses that are being counted are only the ones with the
	 * "eclipse.standard.license" parameter set to "true"
	 */
	private int countLicenses(SortedSet<License> licenses) {
		// Worked example: unexpired licenses with the parameter "true" and 5 and 10 seats, plus
		// one with the parameter "false", give 15; a null or empty set gives 0.
		int totalLicenseCount = 0;
		if (licenses == null || (licenses.isEmpty()))
			return 0;
		else {
			for (License l : licenses) {
				if (!(l.isExpired())) {
					if (l.getParameter(ECLIPSE_STANDARD_LICENSE) != null) {
						// equals is case-sensitive, so a parameter value of "TRUE" does not count.
						if (l.getParameter(ECLIPSE_STANDARD_LICENSE).equals("true"))
							totalLicenseCount += l.getSeatCount();
					}
				}
			}
		}
		
		return totalLicenseCount;
	}
}

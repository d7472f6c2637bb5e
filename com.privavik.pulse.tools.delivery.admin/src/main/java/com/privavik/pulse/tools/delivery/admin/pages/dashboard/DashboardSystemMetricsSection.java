/*
 * Builds the dashboard group that shows system-wide install and usage figures as a two-column
 * table above a weekly metrics graph. createControls must run before modelChanged, because
 * loadMetrics writes into the metricsViewer and graph fields it creates. modelChanged defers
 * loadMetrics to the UI thread. loadMetrics reads the "system" entry from the admin console root
 * and turns each install-all-time, 30-day install and usage value into rows. It then adds
 * placeholder rows for any of those value types that was absent, so all five rows appear even when
 * no metrics have arrived.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.metrics.DeliveryMetricsVisualization;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class DashboardSystemMetricsSection extends
		ConsoleModelObjectSection<AdminConsoleRoot> implements
		IDetailsSection {

	/**
	 * Returned by createControls and getControl, and also the parent of both the table and the
	 * graph.
	 */
	private TransGroup group;
	/**
	 * Filled by loadMetrics with a List of DeliveryPackageMetric rows.
	 */
	private TransTableViewer metricsViewer;
	/**
	 * Given a fresh system-wide MetricEntity each time loadMetrics runs.
	 */
	private DeliveryMetricsVisualization graph;

	public DashboardSystemMetricsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	/**
	 * The group grabs horizontal space but not vertical space. Its 250-pixel height hint is shared
	 * by the 112-pixel table and the graph, which takes the rest through its vertical grab.
	 */
	public Control createControls(Composite parent) {		
		group = new TransGroup("metricsgroup", getDashboard().getBranding(), parent);
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		// Zero spacing stacks the table directly on top of the graph.
		layout.verticalSpacing=0;		
		group.setLayout(layout);
		GridData gridData = new GridData(GridData.FILL,
				GridData.FILL, true, false);
		gridData.heightHint = 250;
		group.setLayoutData(gridData);
		group.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.STATUS_GROUP));
		metricsViewer = new StatusVisualization(getDashboard()
				.getBranding()).createViewer(group);
		GridData tableData = new GridData(GridData.FILL, GridData.FILL,
				true, false);
		tableData.heightHint = 112;
		metricsViewer.getTable().setLayoutData(tableData);
		// Lets loadMetrics pass its List straight to setInput.
		metricsViewer.setContentProvider(new ArrayContentProvider());
		
	
		graph = new DeliveryMetricsVisualization(getDashboard());
	    // The graph is initialized with weekly resolution before its controls are created on the
	    // group.
	    graph.init(CorrelationResolution.WEEK, 91);
		graph.create(group, group);
		GridData graphGD = new GridData(GridData.FILL,GridData.FILL,true,true);
		graphGD.heightHint = 40;
		// Four-pixel margins inset the graph inside its stack layout.
		graph.getStackLayout().marginWidth=4;
		graph.getStackLayout().marginHeight=4;
		graph.getControl().setLayoutData(graphGD);
		
	    // The separator and help action go into the group's action area, in that order.
	    group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.usage_metrics));
		return group;
	}

	public Control getControl() {
		return group;
	}

	/**
	 * asyncExec only queues loadMetrics on the default display's UI thread, so the table and graph
	 * update after this method returns.
	 */
	public void modelChanged() {
		Display.getDefault().asyncExec( new Runnable() {
			public void run() {
				loadMetrics();
			}
		});
	}

	/**
	 * The node is ignored, and the section is always bound to the root singleton. loadMetrics also
	 * reads that singleton directly rather than the model object.
	 */
	public void setMasterNode(AbstractMasterNode node) {
		setModelObject(AdminConsoleRoot.getRoot());
	}

	/**
	 * Each row carries an order number: 1 all-time installs, 2 installs in the last 30 days, 3
	 * usage, 4 first install, 5 last install. When every value is present, rows are added in the
	 * sequence 1, 4, 5, 2, 3. StatusVisualization.compare ranks them by that number instead.
	 */
	private void loadMetrics() {
		GlobalMetricsEntity metrics = AdminConsoleRoot.getRoot()
				.getMetrics(
						GlobalMetricsEntityType.SYSTEM_WIDE,
						"system");

		List<DeliveryPackageMetric> model = new ArrayList<DeliveryPackageMetric>();

		// Each flag records that a value type produced rows, so the matching placeholders below
		// are skipped.
		boolean haveInstallAllTime = false;
		boolean haveInstalls = false;
		boolean haveUsage = false;
		// A null entity, null values or an empty list all skip the loop, and only placeholder rows
		// are built.
		if (metrics != null && metrics.getValues() != null
				&& !metrics.getValues().isEmpty()) {
			for (GlobalMetricsEntityValue val : metrics.getValues()) {
				if (val.getType() == GlobalMetricsEntityValueType.INSTALL_ALLTIME) {
					// The count is formatted through the configured pattern. MessageFormat renders
					// a number with the locale's number format, for example 12345 as "12,345" in
					// an English locale.
					model.add(new DeliveryPackageMetric(
							1,
							getDashboard().getConfiguration().get(
									AdminConsoleKeys.METRICS_ALL_INSTALLS_TEXT),
							MessageFormat
									.format(
											getDashboard()
													.getConfiguration()
													.get(
															AdminConsoleKeys.METRICS_INSTALL_COUNT_TEXT),
											val.getCount())));
					// SimpleDateFormat with no arguments uses the default locale's pattern. One
					// instance serves both the first and last timestamps.
					SimpleDateFormat format = new SimpleDateFormat();
					long dt = val.getFirst();
					// A zero timestamp is treated as no install recorded and shown as "-" instead
					// of the 1970 epoch date.
					if (dt == 0) {
						model
								.add(new DeliveryPackageMetric(
										4,
										getDashboard()
												.getConfiguration()
												.get(
														AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT),
										"-"));
					} else {
						model
								.add(new DeliveryPackageMetric(
										4,
										getDashboard()
												.getConfiguration()
												.get(
														AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT),
										format.format(new Date(dt))));
					}

					dt = val.getLast();
					if (dt == 0) {
						model.add(new DeliveryPackageMetric(
								5,
								getDashboard()
										.getConfiguration()
										.get(
												AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT),
								"-"));
					} else {
						model
								.add(new DeliveryPackageMetric(
										5,
										getDashboard()
												.getConfiguration()
												.get(
														AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT),
										format.format(new Date(dt))));
					}
					haveInstallAllTime = true;
				} else if (val.getType() == GlobalMetricsEntityValueType.INSTALL) {
					// Unlike the all-time rows, this label and pattern are literal text, not
					// configuration lookups.
					model
							.add(new DeliveryPackageMetric(
									2,
									"Installations; last 30 days",
									MessageFormat
											.format(
													"{0} installations",
													Integer
															.valueOf(val
																	.getCount()))));
					haveInstalls = true;
				} else if (val.getType() == GlobalMetricsEntityValueType.USAGE) {
					// Picks the singular form for exactly one system: a count of 1 gives "1
					// system", and 3 gives "3 systems".
					String text = val.getCount() == 1 ? "{0} system"
							: "{0} systems";
					model.add(new DeliveryPackageMetric(3,
							"Usage; last 30 days", MessageFormat.format(text,
									Integer.valueOf(val.getCount()))));
					haveUsage = true;
				}
			}
		}

		// The placeholder passes the string "0", so MessageFormat inserts it as-is into the
		// configured count pattern. The first and last install rows fall back to "-".
		if (!haveInstallAllTime) {
			model
					.add(new DeliveryPackageMetric(1, getDashboard()
							.getConfiguration().get(
									AdminConsoleKeys.METRICS_ALL_INSTALLS_TEXT),
							MessageFormat
									.format(
											getDashboard()
													.getConfiguration()
													.get(
															AdminConsoleKeys.METRICS_INSTALL_COUNT_TEXT),
											"0")));
			model
					.add(new DeliveryPackageMetric(4,
							getDashboard().getConfiguration().get(
									AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT),
							"-"));
			model
					.add(new DeliveryPackageMetric(5,
							getDashboard().getConfiguration().get(
									AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT),
							"-"));
		}
		if (!haveInstalls) {
			model.add(new DeliveryPackageMetric(
					2,
					"Installations; last 30 days",
					MessageFormat.format("{0} installations",
							"0")));
		}
		if (!haveUsage) {
			// A zero count uses the plural wording, "0 systems".
			model.add(new DeliveryPackageMetric(3, "Usage; last 30 days",
					MessageFormat.format("{0} systems",
							"0")));
		}

		metricsViewer.setInput(model);
		// Uses the same type and id as the lookup at the top of this method, so the graph and the
		// table describe the same entity.
		graph.setInput(new MetricEntity(GlobalMetricsEntityType.SYSTEM_WIDE, "system"));
	}

	/**
	 * One table row. order is used only for ranking, and name and value fill the two columns.
	 */
	private class DeliveryPackageMetric {
		public final String name;
		public final String value;
		public final int order;

		public DeliveryPackageMetric(int index, String name, String value) {
			this.name = name;
			this.value = value;
			this.order = index;
		}
	}

	private enum StatusColumn {
		METRIC, VALUE
	}

	/**
	 * Renders DeliveryPackageMetric rows with one column per StatusColumn constant. METRIC shows
	 * the row's name and VALUE shows its value.
	 */
	private final class StatusVisualization extends
			TraditionalTransTableVisualization<DeliveryPackageMetric, StatusColumn> {

		public StatusVisualization(ITransBrandingProvider provider) {
			super("status", provider, StatusColumn.class);
		}

		protected String getText(DeliveryPackageMetric element,
				StatusColumn column) {
			switch (column) {
			case METRIC:
				return element.name;
			case VALUE:
				return element.value;
			default:
				return null;
			}
		}

		protected ColumnLayoutData getColumnLayoutData(StatusColumn column,
				TransTableViewer viewer) {
			// Each of the two columns gets weight 50, so they split the table width evenly.
			return new ColumnWeightData(50);
		}

		protected String getColumnHeader(StatusColumn column) {
			switch (column) {
			case METRIC:
				return "System Metric";
			case VALUE:
				return "Value";
			default:
				return null;
			}
		}

		@Override
		protected int compare(DeliveryPackageMetric arg0,
				DeliveryPackageMetric arg1) {
			// Ranks rows by ascending order number. The values 1 to 5 are small, so the
			// subtraction cannot overflow.
			return arg0.order - arg1.order;
		}

	}
}

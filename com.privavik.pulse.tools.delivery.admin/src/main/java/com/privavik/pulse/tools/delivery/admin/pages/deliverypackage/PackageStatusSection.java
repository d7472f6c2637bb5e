/*
 * Shows a delivery package's install and usage figures as a two-column label/value table, with a
 * metrics graph below it, all inside one branded group. doCreateControls builds the group, the
 * table viewer and the graph, and keeps the viewer and graph in fields. Each modelChanged then
 * runs loadMetrics, which reads the package's global metrics from AdminConsoleRoot by package id
 * and turns them into rows. It fills any gaps with zero or dash placeholders and gives new input
 * to both the table and the graph. Because loadMetrics dereferences those two fields, the controls
 * must be created before the first model change.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.metrics.DeliveryMetricsVisualization;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageStatusSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Column keys of the status table; the visualization is given this enum class, and each
	 * override switches on its constants.
	 */
	private static enum StatusColumn {
		METRIC, VALUE
	}

	/**
	 * Table visualization for the status rows: the metric column shows a row's label, the value
	 * column shows its formatted value, and the headers come from the dashboard configuration.
	 */
	private final class StatusVisualization
			extends
			TraditionalTransTableVisualization<DeliveryPackageMetric, StatusColumn> {

		public StatusVisualization(ITransBrandingProvider branding) {
			super("status", branding, StatusColumn.class);
		}

		@Override
		protected String getText(DeliveryPackageMetric element, StatusColumn column) {
			switch (column) {
			case METRIC:
				return element.name;
			case VALUE:
				return element.value;
			default:
				break;
			}
			return null;
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(StatusColumn column,
				TransTableViewer viewer) {
			// Both columns get the same weight of 50, so they split the table width equally at any
			// size.
			return new ColumnWeightData(50);
		}

		@Override
		protected String getColumnHeader(StatusColumn column) {
			switch (column) {
			case METRIC:
				return getDashboard().getConfiguration().get(
						PackageDetailsKeys.USAGE_METRICS_METRIC_HEADER);
			case VALUE:
				return getDashboard().getConfiguration().get(
						PackageDetailsKeys.USAGE_METRICS_VALUE_HEADER);
			default:
				break;
			}
			return null;
		}

		@Override
		protected int compare(DeliveryPackageMetric o1, DeliveryPackageMetric o2) {
			// Ranks rows by their labels with String.compareTo, a case-sensitive
			// character-by-character comparison.
			return o1.name.compareTo(o2.name);
		}

	}

	/**
	 * One immutable table row that pairs a display label with a value string that is already
	 * formatted.
	 */
	private class DeliveryPackageMetric {
		public final String name;
		public final String value;

		public DeliveryPackageMetric(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Assigned only in doCreateControls and read by loadMetrics.
	 */
	private TransTableViewer viewer;

	/**
	 * Graph under the table; it gets a fresh MetricEntity input on each load.
	 */
	private DeliveryMetricsVisualization graph;

	public PackageStatusSection(IAdminDashboard dashboard) {
		super(dashboard);

	}

	@Override
	protected Control doCreateControls(Composite parent) {
		TransGroup group = new TransGroup("statusgroup", getDashboard().getBranding(), parent);
		// One column, so the table and the graph stack vertically; zero vertical spacing keeps
		// them flush.
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false));
		layout.verticalSpacing = 0;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.STATUS_GROUP));

		viewer = new StatusVisualization(getDashboard().getBranding())
				.createViewer(group);
		// The table fills the width but does not grab extra height, while the graph below does. On
		// resize the table keeps its preferred 100-pixel height and the graph takes the remaining
		// space.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.heightHint = 100;
		viewer.getTable().setLayoutData(data);
		viewer.setContentProvider(new ArrayContentProvider());

		graph = new DeliveryMetricsVisualization(getDashboard());
		// The graph is set to weekly resolution before create builds its controls inside the
		// group.
		graph.init(CorrelationResolution.WEEK, 91);
		graph.create(group, group);
		GridData graphData = new GridData(SWT.FILL, SWT.FILL, true, true);
		graphData.heightHint = 40;
		graph.getStackLayout().marginWidth = 4;
		graph.getStackLayout().marginHeight = 4;
		graph.getControl().setLayoutData(graphData);

		// A separator and then the usage-metrics help action are added to the group's actions, in
		// that order.
		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.usage_metrics));

		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... objects) {
	}

	@Override
	protected void modelChanged() {
		loadMetrics();
	}

	/**
	 * Builds rows in the order the metric values arrive. An INSTALL_ALLTIME value yields three
	 * rows (count, first install, last install), a USAGE value yields one row, and other value
	 * types add nothing. For example, a package whose only value is USAGE with count 3 gets a row
	 * reading 3 systems, then the three install placeholders, four rows in all. A null or empty
	 * value list gives the four placeholder rows alone.
	 */
	private void loadMetrics() {
		List<DeliveryPackageMetric> metrics = new ArrayList<DeliveryPackageMetric>();

		// Record which kinds of value were seen, so that the placeholders after the loop are added
		// only for the kinds that were missing.
		boolean installs = false;
		boolean recentUsage = false;
		GlobalMetricsEntity globalMetrics = AdminConsoleRoot.getRoot()
				.getMetrics(GlobalMetricsEntityType.PACKAGE,
						getModelObject().getId());
		if (globalMetrics != null && globalMetrics.getValues() != null
				&& !globalMetrics.getValues().isEmpty()) {
			for (GlobalMetricsEntityValue value : globalMetrics.getValues()) {
				if (value.getType() == GlobalMetricsEntityValueType.INSTALL_ALLTIME) {
					metrics.add(new DeliveryPackageMetric(
							getDashboard().getConfiguration().get(
									AdminConsoleKeys.METRICS_ALL_INSTALLS_TEXT),
							MessageFormat.format(getDashboard()
									.getConfiguration().get(
											AdminConsoleKeys.METRICS_INSTALL_COUNT_TEXT),
									value.getCount())));
					// Uses the JVM's default pattern and locale; one formatter serves both
					// timestamps of this value.
					SimpleDateFormat format = new SimpleDateFormat();
					long first = value.getFirst();
					// A timestamp of 0 is shown as a dash instead of being formatted as the epoch
					// start.
					if (first == 0) {
						metrics.add(new DeliveryPackageMetric(
								getDashboard().getConfiguration().get(
										AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT),
								"-"));
					} else {
						metrics.add(new DeliveryPackageMetric(
								getDashboard().getConfiguration().get(
										AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT),
								format.format(new Date(first))));
					}
					long last = value.getLast();
					if (last == 0) {
						metrics.add(new DeliveryPackageMetric(
								getDashboard().getConfiguration().get(
										AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT),
								"-"));
					} else {
						metrics.add(new DeliveryPackageMetric(
								getDashboard().getConfiguration().get(
										AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT),
								format.format(new Date(last))));
					}
					// Set once the rows are added; a second INSTALL_ALLTIME value would add three
					// more rows.
					installs = true;
				} else if (value.getType() == GlobalMetricsEntityValueType.USAGE) {
					String countString;
					// Picks singular or plural wording by count: 1 gives 1 system and 5 gives 5
					// systems. MessageFormat groups large numbers by locale, so in English 1200
					// shows as 1,200 systems.
					if (value.getCount() == 1) {
						countString = "{0} system";
					} else {
						countString = "{0} systems";
					}
					metrics.add(new DeliveryPackageMetric(getDashboard()
							.getConfiguration().get(
									AdminConsoleKeys.METRICS_LAST_30_USAGE_TEXT),
							MessageFormat.format(countString, value.getCount())));
					recentUsage = true;
				}
			}
		}
		if (!installs) {
			// The count is passed as the string 0, so MessageFormat inserts it unchanged into the
			// configured install-count pattern.
			metrics.add(new DeliveryPackageMetric(
					getDashboard().getConfiguration().get(
							AdminConsoleKeys.METRICS_ALL_INSTALLS_TEXT),
					MessageFormat.format(
							getDashboard().getConfiguration().get(
									AdminConsoleKeys.METRICS_INSTALL_COUNT_TEXT),
							"0")));
			metrics.add(new DeliveryPackageMetric(
					getDashboard().getConfiguration().get(
							AdminConsoleKeys.METRICS_FIRST_INSTALL_TEXT), "-"));
			metrics.add(new DeliveryPackageMetric(
					getDashboard().getConfiguration().get(
							AdminConsoleKeys.METRICS_LAST_INSTALL_TEXT), "-"));
		}
		// The usage placeholder uses the "{0} systems" wording of a real USAGE value.
		if (!recentUsage) {
			metrics.add(new DeliveryPackageMetric(
					getDashboard().getConfiguration().get(
							AdminConsoleKeys.METRICS_LAST_30_USAGE_TEXT),
					MessageFormat.format("{0} systems", "0")));
		}

		// The graph and the table get new inputs on every call; the list built here replaces all
		// previous rows.
		graph.setInput(new MetricEntity(GlobalMetricsEntityType.PACKAGE,
				getModelObject().getId()));
		viewer.setInput(metrics);
	}
}

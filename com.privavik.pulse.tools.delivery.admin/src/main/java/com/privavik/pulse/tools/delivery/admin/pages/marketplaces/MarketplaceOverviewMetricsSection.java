/*
 * Shows a marketplace's install figures as a four-row label/value table, with a weekly trend graph
 * below it. doCreateControls builds the group, table viewer and graph. It must run before
 * modelChanged, which reads the metricsViewer and graph fields. On each model change,
 * updateLicenseUsage builds the rows from the metrics held by AdminConsoleRoot and hands them to
 * the table through Display.asyncExec. The graph is then pointed at a MetricEntity keyed by the
 * marketplace id. Incremental updates are ignored.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.metrics.DeliveryMetricsVisualization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class MarketplaceOverviewMetricsSection extends ConsoleVersionedModelObjectSection<Marketplace> {

	private TransGroup group;
	private TransTableViewer metricsViewer;
	private DeliveryMetricsVisualization graph;

	public MarketplaceOverviewMetricsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("metricsoverview", getDashboard().getBranding(), parent);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false));
		layout.verticalSpacing = 4;
		group.setLayout(layout);
		group.setText("Marketplace Usage Metrics & Trending");
		{
			metricsViewer = new MarketplaceMetricVisualization(getDashboard().getBranding()).createViewer(group);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			layoutData.heightHint = 90;
			metricsViewer.getTable().setLayoutData(layoutData);
			metricsViewer.setContentProvider(new ArrayContentProvider());
		}
		{
			graph = new DeliveryMetricsVisualization(getDashboard());
			// Sets the graph to weekly resolution; the second argument works out to 13 * 7 = 91.
			graph.init(CorrelationResolution.WEEK, 13*7);
			graph.create(group, group);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			layoutData.horizontalIndent = 4; 
			// Reserves 97 + 60 = 157 pixels of height for the graph.
			layoutData.heightHint = 97+60;
			graph.getStackLayout().marginWidth = 4;
			graph.getStackLayout().marginHeight = 4;
			graph.getControl().setLayoutData(layoutData);
		}
		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... modelObjects) {
	}

	@Override
	protected void modelChanged() {
		// With no marketplace bound, the table and graph keep whatever they last showed.
		if( getModelObject() == null ){
			return;
		}
		Marketplace marketplaceObject = getModelObject();
		updateLicenseUsage(marketplaceObject);
		graph.setInput( new MetricEntity(GlobalMetricsEntityType.MARKETPLACE, getModelObject( ).getId( ) ) );
	}

	private void updateLicenseUsage( Marketplace marketplaceObject ) {
		// Declared final so the anonymous Runnable below can capture it; the list is filled on the
		// calling thread and only read later on the UI thread.
		final java.util.List<MarketplaceMetric> metrics = new ArrayList<MarketplaceMetric>( );{
			GlobalMetricsEntity ge = AdminConsoleRoot.getRoot( ).getMetrics( GlobalMetricsEntityType.MARKETPLACE, marketplaceObject.getId( ) );
			if ( ge != null ){				
				// Uses the default pattern and locale, so the date text depends on the JVM locale.
				SimpleDateFormat sdf = new SimpleDateFormat();
				GlobalMetricsEntityValue m1 = ge.getValue( GlobalMetricsEntityValueType.INSTALL );
				GlobalMetricsEntityValue m2 = ge.getValue( GlobalMetricsEntityValueType.INSTALL_ALLTIME );
				// When INSTALL_ALLTIME is missing, both timestamps fall back to 0, but the date
				// rows show "-" instead, so epoch 0 is never formatted.
				long firstInstall = m2 == null ? 0L : m2.getFirst( );
				long latestInstall = m2 == null ? 0L : m2.getLast( );
				// The 30-day count comes from INSTALL, while the dates and all-time count come
				// from INSTALL_ALLTIME; either can be missing alone, and a missing one counts as 0
				// ("0 systems").
				int recentInstalls = m1 == null ? 0 : m1.getCount( );				
				int allTimeInstalls = m2 == null ? 0 : m2.getCount( );
				metrics.add( new MarketplaceMetric("First software install on", m2 == null ? "-" : sdf.format( new Date( firstInstall ) ) ) );
				metrics.add( new MarketplaceMetric("Latest software install on", m2 == null ? "-" : sdf.format( new Date( latestInstall ) ) ) );
				metrics.add( new MarketplaceMetric("Software installs; last 30 days", format( recentInstalls ) ) );
				metrics.add( new MarketplaceMetric("All-time installations", format( allTimeInstalls ) ) );
				
			} else {
				// With no metrics entity, the same four labels appear in the same order with
				// placeholder values, so the table always has four rows.
				metrics.add( new MarketplaceMetric("First software install on", "-" ) );
				metrics.add( new MarketplaceMetric("Latest software install on", "-" ) );
				metrics.add( new MarketplaceMetric("Software installs; last 30 days", "0 systems" ) );
				metrics.add( new MarketplaceMetric("All-time installations", "0 systems") );
			}
		}
		// The table gets its rows only once the queued Runnable runs on the UI thread, not when
		// this method returns; if the display is already disposed, the update is dropped.
		Display display = metricsViewer.getTable().getDisplay();
		if( display != null && !display.isDisposed() ){
			display.asyncExec( new Runnable() {
	
				@Override
				public void run() {
					metricsViewer.setInput( metrics );
				}				
			});
		}
	}
	
	/**
	 * Singular only for exactly one: 1 gives "1 system", while 0 gives "0 systems" and 5 gives "5
	 * systems".
	 */
	private String format( int value ){
	  return value == 1 ? "1 system" : value+" systems";
	}	
}

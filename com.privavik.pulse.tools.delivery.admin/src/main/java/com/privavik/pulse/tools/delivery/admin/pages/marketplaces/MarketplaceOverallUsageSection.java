/*
 * Shows a usage trend graph for the system-wide global marketplace metrics inside a titled group.
 * The constructor builds the group, sets up a DeliveryMetricsVisualization with weekly resolution,
 * creates its control inside the group, and sets its input to the same system-wide entity that the
 * license usage table reads. setMasterNode is empty, so the graph input is fixed once at
 * construction.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;
import com.privavik.pulse.tools.delivery.admin.pages.metrics.DeliveryMetricsVisualization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarketplaceOverallUsageSection implements IDetailsSection {

	private TransGroup group;

	private DeliveryMetricsVisualization graph;

	public MarketplaceOverallUsageSection(Composite parent, ITransBrandingProvider brandingProvider, IAdminDashboard dashboard) {
		group = new TransGroup("overallusage", brandingProvider, parent); //$NON-NLS-1$
		GridLayout g = GridLayoutUtil.toGroupLayout(new GridLayout());
		group.setLayout(g);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
		// A fixed preferred height of 200 pixels with top alignment, matching the license usage
		// group.
		gd.heightHint = 200;
		group.setLayoutData(gd);
		group.setText("Overall Usage Trending"); //$NON-NLS-1$

		//initialize graph
		graph = new DeliveryMetricsVisualization(dashboard);
		// The resolution and the value 91 are set before create builds the graph control.
		graph.init(CorrelationResolution.WEEK, 91);
		// The group is passed as both arguments, so the graph's widgets are created inside this
		// section.
		graph.create(group, group);
		graph.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The input is set last, after the control and its layout data exist.
		graph.setInput(new MetricEntity(GlobalMetricsEntityType.GLOBAL_MARKETPLACE, "system-wide")); //$NON-NLS-1$
	}

	public Control getControl() {
		return group;
	}

	@Override
	public void setMasterNode(AbstractMasterNode masterNode) {
	}
}

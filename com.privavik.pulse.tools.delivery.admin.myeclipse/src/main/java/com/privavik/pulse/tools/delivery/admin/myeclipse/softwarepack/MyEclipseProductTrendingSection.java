/*
 * Shows a weekly metrics graph for whichever MyEclipse product is selected in a
 * MyEclipseProductsSection. The constructor builds the group and graph, then registers this
 * section as a selection listener on that section's products viewer. From then on,
 * selectionChanged is the only path that feeds the graph, since setting a pack family does nothing
 * and setting a single pack throws.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.softwarepack;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.metrics.DeliveryMetricsVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackSection;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MyEclipseProductTrendingSection extends SoftwarePackSection
		implements ISelectionChangedListener {

	private TransGroup group;
	private DeliveryMetricsVisualization graph;

	/**
	 * The products section must already be built, because its viewer gets this section as a
	 * listener at the end of the constructor.
	 */
	public MyEclipseProductTrendingSection(Composite parent,
			ITransBrandingProvider branding, IConfigurationContext context,
			IAdminDashboard dashboard, MyEclipseProductsSection productsSection) {
		group = new TransGroup("metricsgroup", branding, parent);
		group.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout()));
		group.setLayoutData(GridLayoutUtil.toGroupData(new GridData(
				SWT.FILL, SWT.FILL, true, true)));
		group.setText("Trending for MyEclipse Product");

		graph = new DeliveryMetricsVisualization(dashboard);
		// Weekly resolution with a length of 7 * 13 = 91.
		graph.init(CorrelationResolution.WEEK, 7 * 13);
		graph.create(group, group);
		graph.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// This prompt stays visible until the first non-empty product selection arrives.
		graph.setMessage("Choose a MyEclipse product");

		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(dashboard,
				AdminHelpLink.usage_metrics));

		productsSection.getProductsViewer().addSelectionChangedListener(this);
	}

	@Override
	protected void setSoftwarePack(SoftwarePack pack) {
		throw new IllegalStateException("Does not support software pack families");
	}

	/**
	 * Intentionally empty: the graph follows product selection, not the family.
	 */
	@Override
	protected void setSoftwarePackFamily(SoftwarePackFamily packFamily) {
	}

	@Override
	public Control getControl() {
		return group;
	}

	/**
	 * An empty selection is ignored, so the graph and title keep the last product. Otherwise the
	 * first element is cast to String because the products viewer's input is a set of
	 * license-group names. For example, selecting "Pro" charts the LICENSE_GROUP entity "Pro" and
	 * retitles the group "Trending for Pro".
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		if (!event.getSelection().isEmpty()) {
			IStructuredSelection selection = (IStructuredSelection) event
					.getSelection();
			String productName = (String) selection.getFirstElement();
			MetricEntity entity = new MetricEntity(
					GlobalMetricsEntityType.LICENSE_GROUP, productName);
			graph.setInput(entity);
			group.setText("Trending for " + productName);
		}
	}

}

/*
 * Renders a titled group holding a weekly metrics graph and a help action for usage metrics. The
 * group and graph are built once in the constructor. Afterwards, setSoftwarePack points the graph
 * at the pack's id and setSoftwarePackFamily points it at a fixed license-group entity.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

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

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MetricsSection extends SoftwarePackSection {

    private TransGroup group;
    private DeliveryMetricsVisualization graph;

    public MetricsSection(Composite parent, ITransBrandingProvider branding,
            IConfigurationContext configuration, IAdminDashboard dashboard) {
        
        group = new TransGroup("metricsgroup", branding, parent);
        group.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout()));
        group.setLayoutData(GridLayoutUtil.toGroupData(new GridData(
                GridData.FILL, GridData.FILL, true, true)));
        group
                .setText(configuration
                        .get(SoftwarePackDetailsKeys.SOFTWARE_PACK_DETAILS_METRICS));

        graph = new DeliveryMetricsVisualization(dashboard);
        // The graph is initialised before create builds its control inside the group.
        graph.init(CorrelationResolution.WEEK, 91);
        graph.create(group, group);

        // The graph control fills the group in both directions, so it grows with the section.
        graph.getControl().setLayoutData(
                new GridData(GridData.FILL, GridData.FILL, true, true));

        group.addAction(new TransSeparator());
        group.addAction(new DeliveryHelpAction(dashboard,
                AdminHelpLink.usage_metrics));
    }

    protected void setSoftwarePack(SoftwarePack pack) {
        graph.setInput(new MetricEntity(GlobalMetricsEntityType.PACK, pack
                .getId()));
    }

    protected void setSoftwarePackFamily(SoftwarePackFamily family) {
        // The input is a fixed license-group entity that does not depend on the family passed in.
        graph.setInput(new MetricEntity(GlobalMetricsEntityType.LICENSE_GROUP,
                "MyEclipse"));
    }

    public Control getControl() {
        return group;
    }

    public DeliveryMetricsVisualization getGraph() {
        return graph;
    }

}

/*
 * Specializes the shared software pack metrics section so that its graph always shows the IntelliJ
 * license group; the constructor passes its arguments unchanged to the superclass.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.MetricsSection;

import org.eclipse.swt.widgets.Composite;

public class JetBrainsMetricsSection extends MetricsSection {

    public JetBrainsMetricsSection(Composite parent, ITransBrandingProvider branding, IConfigurationContext context, IAdminDashboard dashboard) {
        super(parent, branding, context, dashboard);
    }

    @Override
    protected void setSoftwarePackFamily( SoftwarePackFamily softwarePackFamily ) {
        getGraph().setInput( new MetricEntity( GlobalMetricsEntityType.LICENSE_GROUP, "IntelliJ" ) ); //$NON-NLS-1$
    }

}

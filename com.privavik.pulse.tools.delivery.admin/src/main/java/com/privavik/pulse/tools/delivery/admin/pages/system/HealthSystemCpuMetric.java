/*
 * System CPU metric that derives both its status image and its displayed text from one stored
 * usage figure.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

public class HealthSystemCpuMetric extends AbstractServerHealthMetric {

    private double cpuUsage;

    public HealthSystemCpuMetric(IAdminDashboard dashboard, double cpuUsage) {
        super(dashboard);
        this.cpuUsage = cpuUsage;
    }
    
    @Override
    public Image getImage() {
        // Thresholds are checked from the highest down: 0.8 gets the critical image, 0.6 the
        // warning image, and 0.3 none. getMetricValue passes the same unscaled value to the format
        // pattern.
        if ( cpuUsage >= 0.75 ) {
            return getCriticalStatusImage();
        }
        if ( cpuUsage >= 0.5 ) {
            return getWarningStatusImage();
        }
        return null;
    }

    @Override
    public String getMetricTitle() {
        return getDashboard().getConfiguration().get(SystemKeys.HEALTH_SYSTEM_CPU_USAGE_TITLE);
    }

    @Override
    public String getMetricValue() {
        double usagePercent = cpuUsage;
        return MessageFormat.format(
        	getDashboard().getConfiguration().get(SystemKeys.HEALTH_SYSTEM_CPU_USAGE_VALUE), usagePercent);
    }

}

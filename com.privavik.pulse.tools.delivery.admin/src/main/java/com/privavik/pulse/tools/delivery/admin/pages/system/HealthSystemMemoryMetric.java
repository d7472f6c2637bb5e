/*
 * System RAM metric. It holds used and total figures, converts each with the inherited convertToMB
 * when the value is requested, and fills the shared memory-usage pattern with used first and total
 * second.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

public class HealthSystemMemoryMetric extends AbstractServerHealthMetric {

    private long usedMemory;
    private long totalMemory;

    public HealthSystemMemoryMetric(IAdminDashboard dashboard, long usedMemory, long totalMemory) {
        super(dashboard);
        this.usedMemory = usedMemory;
        this.totalMemory = totalMemory;
    }

    @Override
    public Image getImage() {
        // System memory never shows a status image, whatever the figures.
        return null;
    }

    @Override
    public String getMetricTitle() {
        return getDashboard().getConfiguration().get(SystemKeys.HEALTH_RAM_USAGE_TITLE);
    }

    @Override
    public String getMetricValue() {
        double memUsed = convertToMB(usedMemory);
        double totalMem = convertToMB(totalMemory);
        return MessageFormat
            .format(getDashboard().getConfiguration().get(SystemKeys.HEALTH_COMMON_MEMORY_USAGE_VALUE), memUsed, totalMem);
    }

}

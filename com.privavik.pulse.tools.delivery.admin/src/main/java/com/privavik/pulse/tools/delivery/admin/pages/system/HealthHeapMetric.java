/*
 * Heap-usage metric. It holds used and total heap figures, converts each with the inherited
 * convertToMB when the value is requested, and fills the shared memory-usage pattern with used as
 * the first argument and total as the second.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

public class HealthHeapMetric extends AbstractServerHealthMetric {

    private long totalHeap;
    private long usedHeap;

    public HealthHeapMetric(IAdminDashboard dashboard, long usedHeap, long totalHeap) {
        super(dashboard);
        this.usedHeap = usedHeap;
        this.totalHeap = totalHeap;
    }

    @Override
    public Image getImage() {
        // Heap usage never shows a status image, whatever the figures.
        return null;
    }

    @Override
    public String getMetricTitle() {
        return getDashboard().getConfiguration().get(SystemKeys.HEALTH_HEAP_USAGE_TITLE);
    }

    @Override
    public String getMetricValue() {
        double memUsed = convertToMB(usedHeap);
        double totalMem = convertToMB(totalHeap);
        return MessageFormat
            .format(getDashboard().getConfiguration().get(SystemKeys.HEALTH_COMMON_MEMORY_USAGE_VALUE), memUsed, totalMem);
    }

}

/*
 * Disk-space health metric. It stores one free-disk figure and converts it with the inherited
 * convertToGB on every call, both to pick a status image and to fill the configured value pattern.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

public class HealthDiskMetric extends AbstractServerHealthMetric {

    private double freeDisk;

    public HealthDiskMetric(IAdminDashboard dashboard, double freeDisk) {
        super(dashboard);
        this.freeDisk = freeDisk;
    }

    @Override
    public Image getImage() {
        double freeDiskSpace = convertToGB(freeDisk);
        // Thresholds are checked from the smallest up: a converted value of 0.8 gets the critical
        // image, 3 gets the warning image, and anything above 5 gets none.
        if ( freeDiskSpace <= 1 ) {
            return getCriticalStatusImage();
        }
        if ( freeDiskSpace <= 5 ) {
            return getWarningStatusImage();
        }
        return null;
    }

    @Override
    public String getMetricTitle() {
        return getDashboard().getConfiguration().get(SystemKeys.HEALTH_FREE_DISK_TITLE);
    }

    @Override
    public String getMetricValue() {
        double freeDiskSpace = convertToGB(freeDisk);
        return MessageFormat.format(
            getDashboard().getConfiguration().get(SystemKeys.HEALTH_FREE_DISK_VALUE), freeDiskSpace);
    }

}

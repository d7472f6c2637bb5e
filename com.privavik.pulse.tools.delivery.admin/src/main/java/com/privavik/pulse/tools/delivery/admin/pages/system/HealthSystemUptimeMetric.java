/*
 * System uptime metric whose text is formatted once in the constructor. getMetricValue afterwards
 * returns that same string, so the display does not change over the object's lifetime.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.sql.Date;
import java.text.DateFormat;

import org.eclipse.swt.graphics.Image;

public class HealthSystemUptimeMetric extends AbstractServerHealthMetric {

    private String metricValue;

    public HealthSystemUptimeMetric(IAdminDashboard dashboard, long upTime) {
        super(dashboard);
        if (metricValue == null) {
            // upTime is used directly as milliseconds since the epoch, unlike the server uptime
            // metric, which subtracts it from the current time.
            Date date = new Date(upTime);
            DateFormat dateFormat;
            // Timestamps from today, as judged by the inherited isToday, appear as a medium time;
            // earlier ones appear as a short date, both in the default locale's format.
            if (isToday(date)) {
                dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            } else {
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            }
            metricValue = dateFormat.format(date);
        }
    }

    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public String getMetricTitle() {
        return getDashboard().getConfiguration().get(SystemKeys.HEALTH_SYSTEM_UPTIME_TITLE);
    }

    @Override
    public String getMetricValue() {
        return metricValue;
    }

}

/*
 * Server uptime metric. It displays the current time minus the stored upTime, recomputed on each
 * getMetricValue call, so repeated calls can show different values.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.sql.Date;
import java.text.DateFormat;

import org.eclipse.swt.graphics.Image;

public class HealthServerUptimeMetric extends AbstractServerHealthMetric {
    long upTime;

    public HealthServerUptimeMetric(IAdminDashboard dashboard, long upTime) {
        super(dashboard);
        this.upTime = upTime;
    }

    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public String getMetricTitle() {
        return getDashboard().getConfiguration().get(SystemKeys.HEALTH_SERVER_UPTIME_TITLE);
    }

    @Override
    public String getMetricValue() {
        // With upTime 3,600,000 the result is the moment one hour before now, interpreted as
        // milliseconds since the epoch.
        long upTimeOfServer = System.currentTimeMillis() - upTime; 
        Date upTimeDate = new Date ( upTimeOfServer );
        
        DateFormat dateFormat;
        // A moment that falls today, as judged by the inherited isToday, is shown as a medium time
        // in the default locale; an earlier one is shown as a short date.
        if (isToday(upTimeDate)) {
            dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        } else {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        }
        return dateFormat.format(upTimeDate);
    }
}

/*
 * Base for server-health metric entries, each of which supplies a title, an image and a display
 * value. It also offers helpers shared by subclasses: 16x16 warning and critical icons whose names
 * come from the dashboard configuration, a same-day test, and byte-to-MB and byte-to-GB
 * conversion.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.sql.Date;
import java.util.Calendar;

import org.eclipse.swt.graphics.Image;

public abstract class AbstractServerHealthMetric {

    private IAdminDashboard dashboard;
    
    /**
     * These three are package-private abstract methods, so only classes in this package can
     * implement them.
     */
    abstract String getMetricTitle();
    abstract Image getImage();
    abstract String getMetricValue(); 
    
    public AbstractServerHealthMetric( IAdminDashboard dashboard ) {
        this.dashboard = dashboard;
    }
    
    protected IAdminDashboard getDashboard() {
        return dashboard;
    }
    
    protected Image getWarningStatusImage() {
        return Activator.getImage( ImageSize.SIZE_16x16, getDashboard().getConfiguration().get( SystemKeys.HEALTH_WARNING_STATUS_IMAGE16 ) );
    }
    
    protected Image getCriticalStatusImage() {
        return Activator.getImage( ImageSize.SIZE_16x16 ,getDashboard().getConfiguration().get( SystemKeys.HEALTH_CRITICAL_STATUS_IMAGE16 ) );
    }
    
    /**
     * True when date falls from local midnight today up to, but not including, midnight tomorrow,
     * in the default time zone. Example: 23:59 today gives true, and 00:00 tomorrow gives false.
     */
    protected boolean isToday(Date date) {        
        Calendar serverTime = Calendar.getInstance();
        
        serverTime.setTime(date);
        Calendar startOfToday = Calendar.getInstance();
        
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
      
        Calendar startOfTomorrow = (Calendar) startOfToday.clone();
        startOfTomorrow.add(Calendar.DATE, 1);

        if (!startOfToday.equals(serverTime)
                && !(startOfToday.before(serverTime) && startOfTomorrow.after(serverTime))) {             
            return false;
        }
        
        return true;        
    }
    
    /**
     * Divides by 1024*1024, so 5,242,880 bytes gives 5.0.
     */
    protected double convertToMB( double bytes ) {
        return bytes / (1024*1024);
    }
    
    /**
     * 1024*1024*1024 is 1,073,741,824, which still fits in an int, so the product does not
     * overflow; 2,147,483,648 bytes gives 2.0.
     */
    protected double convertToGB( double bytes ) {
        return bytes / (1024*1024*1024);
    }
    
 
}

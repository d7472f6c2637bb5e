/*
 * Comparator that orders licenses by expiration time, latest first.
 */
package com.privavik.pulse.server.delivery.license;

import com.privavik.pulse.common.delivery.model.license.License;

import java.util.Comparator;

public class DescendingLicenseExpirationComparator implements Comparator<License> {

    public int compare( License o1, License o2 ) {
        long delta = o2.getExpiresOn() - o1.getExpiresOn();
        
        if( delta == 0 ) {
            return 0;
        } 
        
        // With o1 expiring at 200 and o2 at 100, delta is -100, so o1 sorts first.
        return delta < 0 ? -1 : 1;
    }

}

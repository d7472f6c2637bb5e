/*
 * Downloads success statistics through SDCSuccessServices and sends them to a given server,
 * reporting progress and failures as an IStatus; one shared instance is reached through
 * getInstance.
 */
package com.privavik.pulse.tools.delivery.admin.api;

import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class SuccessMetricsServices {
    
    private static final SuccessMetricsServices instance = new SuccessMetricsServices();
    
    private SuccessMetricsServices() {
    }
    
    public static SuccessMetricsServices getInstance() {
        return instance;
    }

    /**
     * Splits 100 progress units 40 to 60: the download reports on a 40-unit child, and the other
     * 60 are marked only after the send succeeds. Each failing step returns an ERROR status naming
     * it, cancellation is checked after each step, and the finally block calls monitor.done on
     * every return path.
     */
    public IStatus reportSuccessMetrics( String serverUrl, IProgressMonitor monitor ) {
        SubMonitor subMonitor = SubMonitor.convert( monitor, 100 );
        try {
            byte[] stats;
            try {
                stats = SDCSuccessServices.downloadStats( subMonitor.newChild( 40 ) );
            } 
            catch( Exception ex ) {
                return new Status( Status.ERROR, "com.privavik.pulse.tools.delivery.admin", 
                                   "Could not acquire success metrics from the delivery hub", ex );
            }
            
            if( monitor.isCanceled() )
                return Status.CANCEL_STATUS;

            try {
                SDCSuccessServices.sendStatistics( stats, serverUrl );
            } 
            catch( Exception ex ) {
                return new Status( Status.ERROR, "com.privavik.pulse.tools.delivery.admin", 
                                   "Could not deliver success metrics to the remote server at " + serverUrl, ex );
            }
            
            if( monitor.isCanceled() )
                return Status.CANCEL_STATUS;
            
            subMonitor.worked( 60 );
        }
        finally {
            monitor.done();
        }
        return Status.OK_STATUS;
    }
}

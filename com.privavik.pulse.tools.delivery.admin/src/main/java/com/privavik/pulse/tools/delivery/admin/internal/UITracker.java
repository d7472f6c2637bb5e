package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Singleton helper class that tracks UI interactions. 
 */
public class UITracker
{
    /** singleton instance*/
    private static UITracker instance;
    /** initialized flag*/
    private boolean initialized = false;
    /** delay till the page is reset to the dashboard, in milliseconds*/
    private long resetTime;
    /** reset timer*/
    private ResetJob resetJob;
    /** dashboard reference*/
    private IAdminDashboard dashboard;
    
    /**
     * Private so that the only instance is the one handed out by getInstance().
     */
    private UITracker()
    {
        // nothing to do
    }

    public static UITracker getInstance()
    {
        if (instance == null) {
            instance = new UITracker();
        }
        return instance;
    }
    
    /**
     * Idle timeout singleton initialization.
     * 
     * @param minutes The number of minutes it takes for the UI to be reset to dashboard
     * @param dashboard The dashboard reference 
     */
    public void initialize(int minutes, IAdminDashboard dashboard)
    {
        // A second call only logs a warning, so the first timeout and dashboard stay in effect.
        if (initialized) {
            DeliveryLog.io().log(Level.WARNING, "UITracker has been already initialized"); 
            return; 
        }
        this.dashboard = dashboard;
        // The product is computed in int and then widened; 15 minutes gives 15 * 60 * 1000 =
        // 900000 ms.
        resetTime = minutes * 60 * 1000;
        resetJob = new ResetJob();
        resetJob.schedule(resetTime);
        initialized = true; 
    }

    /**
     * Letting the tracker know that the UI was interacted with.  
     */
    public void uiUsed()
    {
        // Until initialize() has run, resetJob is null, so interactions before then are ignored.
        if (!initialized) {
            return;
        }
        
        // Cancelling and then rescheduling restarts the countdown, so the reset fires only after
        // resetTime with no interaction.
        resetJob.cancel();   // cancel pending job
        resetJob.schedule(resetTime);   // reschedule another job
    }
    
    /**
     * Timer job.
     */
    private class ResetJob extends Job
    {
        public ResetJob()
        {
            super("Reset to dashboard");
        }

        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            // Job.run executes off the UI thread, so the page switch is posted to the SWT display
            // thread.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run()
                {
                    dashboard.getNavigationManager().showDashboardPage();                
                }
            }); 
            // Rescheduling keeps the reset repeating every resetTime, even when nobody touches the
            // UI.
            resetJob.schedule(resetTime);   // reschedule job
            return Status.OK_STATUS;
        }
    }
}

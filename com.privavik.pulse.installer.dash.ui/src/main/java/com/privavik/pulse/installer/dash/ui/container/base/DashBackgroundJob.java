/*
 * Eclipse job that runs one IRunnableWithProgress off the UI thread. It reports through a progress
 * monitor obtained from the dash container instead of the job's own monitor. Checked failures are
 * logged as warnings, and the job always reports OK.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.log.InstallLog;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class DashBackgroundJob extends Job {
    private IRunnableWithProgress runnable;
    protected IDashContainer dashContainer;

    public DashBackgroundJob(IRunnableWithProgress runnable,
            IDashContainer dashContainer) {
        super("Background job");
        // System jobs are not shown in the standard progress views.
        setSystem(true);

        this.runnable = runnable;
        this.dashContainer = dashContainer;

    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        InstallLog.sequence().log(Level.INFO, "Preparing to run background activity: " + runnable.getClass().getSimpleName());
        ITransProgressMonitor progMonitor = dashContainer
                .newProgressMonitor();
        try {
            // The job's own monitor is not used, so cancelling the job through it does not reach
            // the runnable.
            runnable.run(progMonitor);
        } catch (InvocationTargetException e) {
            InstallLog.sequence().log(Level.WARNING, "Unexpected target exception", e);
        } catch (InterruptedException e) {
            InstallLog.sequence().log(Level.WARNING, "Unexpected interrupted exception", e);
        } finally {
            // This runs even when an unchecked exception escapes, so the container's monitor is
            // always closed.
            progMonitor.done();
        }
        return Status.OK_STATUS;
    }

}

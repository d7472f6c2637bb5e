package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Used to clean up temporary files from the Desktop
 *
 */
public class CleanFilesJob extends Job {
    
    private static CleanFilesJob instance = new CleanFilesJob();
    
    public static CleanFilesJob getInstance() {
        return instance;
    }
    
    private Set<File> filesToClean = new HashSet<File>();
    
    /**
     * Clean any failed delete operations from the start up
     * @param failedDeletes
     */
    public void addFilesToClean( Set<File> failedDeletes ) {
        synchronized( filesToClean ) {
            filesToClean.addAll(failedDeletes);
        }
    }
    
    private CleanFilesJob() {
        super( "clean-files" );
        schedule( 60 * 1000 ); // try in a minute
    }

    protected IStatus run( IProgressMonitor monitor ) {
        try {
            // force a GC so that files still held open by unreachable streams get released,
            // mostly an issue on windows
            System.gc();
            Set<File> workingSet = new HashSet<File>();
            synchronized( filesToClean ) {
                workingSet.addAll(filesToClean);
                filesToClean.clear();
            }
            if ( ! workingSet.isEmpty() ) {
                for ( Iterator<File> iter = workingSet.iterator(); iter.hasNext(); ) {
                    File toDelete = iter.next();
                    if ( !toDelete.exists() || toDelete.delete() ) {
                        iter.remove();
                    }
                }
                if ( ! workingSet.isEmpty() ) {
                    synchronized( filesToClean ) {
                        filesToClean.addAll(workingSet);
                    }
                }
            }
            
            return Status.OK_STATUS;
        } finally {
            // reschedule
            schedule( 60 * 1000 ); // try again in a minute
        }      
    }
}

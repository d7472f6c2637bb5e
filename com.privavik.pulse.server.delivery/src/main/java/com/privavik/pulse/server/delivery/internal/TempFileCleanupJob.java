/*
 * Eclipse job that clears old entries from the JVM temp directory and then reschedules itself
 * daily. It deletes each entry whose name starts with "bundlercpout" and ends with ".dir", if it
 * was last modified more than one day ago. Directories are removed recursively. A failure on one
 * entry is logged without stopping the others, and a removal count is logged only when it is
 * nonzero.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class TempFileCleanupJob extends Job {

    public TempFileCleanupJob() {
        super( "Temp File Cleanup Job" );
    }

    protected IStatus run( IProgressMonitor monitor ) {
        cleanupBundleRCPFiles();
        // run again in one day
        schedule( 86400000L );
        return Status.OK_STATUS;
    }

    private void cleanupBundleRCPFiles() {
        String dir = System.getProperty( "java.io.tmpdir" );
        if( dir == null ) {
            DeliveryLog.io().log( Level.WARNING, "No temp directory found" );
            return;
        }

        // The filter is given a single timestamp so that every entry is judged against the same
        // instant.
        File[] files = new File( dir ).listFiles( new OldBundleRCPOutFilter( System.currentTimeMillis() ) );
        int found = 0;

        for( File file : files ) {
            try {
                deleteAll( file );
                // Counts top-level entries only, not the files nested inside them.
                found++;
            } catch( Throwable t ) {
                // Catching Throwable keeps one failed entry from stopping the loop; only the
                // message is logged.
                DeliveryLog.io().log( Level.WARNING, t.getMessage() );
            }
        }

        if( found > 0 ) {
            DeliveryLog.io().info( new StringBuilder( "Removed " ).append( found ).append( " temporary files" )
                    .toString() );
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory,
     * and the first failure aborts the rest of that subtree.
     */
    private void deleteAll( File file ) throws IOException {
        if( file.isDirectory() ) {
            File[] members = file.listFiles();
            if( members != null ) {
                for( File memberInDir : members ) {
                    deleteAll( memberInDir );
                }
            }
        }

        if( !file.delete() ) {
            throw new IOException( new StringBuilder( "Could not delete " )
                    .append( file ).toString() );
        }
    }

    private static class OldBundleRCPOutFilter implements FileFilter {
        private static final long MAX_AGE = 86400000L;
        private long now;

        public OldBundleRCPOutFilter( long now ) {
            this.now = now;
        }

        public boolean accept( File pathname ) {
            String fileName = pathname.getName();

            if( !fileName.startsWith( "bundlercpout" ) ) {
                return false;
            }

            if( !fileName.endsWith( ".dir" ) ) {
                return false;
            }

            // The age check is strict: a modification 25 hours ago gives 90000000 > 86400000 and
            // is accepted, while exactly 24 hours is kept.
            if( ( this.now - pathname.lastModified() ) > MAX_AGE ) {
                return true;
            }

            return false;
        }

    }
}

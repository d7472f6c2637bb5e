/*
 * Keeps the server's free disk space in one shared instance and answers whether a client action's
 * disk requirement fits in it. updateFreeDiskSpace schedules a background job that asks the server
 * for its health and stores the free bytes it reports. isEnoughFreeDisk, getFreeDiskSpace and
 * getFormatedFreeDiskSpace only read that stored value, so they see -1 until one job run has
 * succeeded.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirement;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirementKind;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthResponse;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ServerDiskSpaceService {
	private static final double MB = 1024 * 1024;
	private static final double GB = MB * 1024;
	/**
	 * -1 means no value has arrived yet; the only other assignment stores a non-negative figure,
	 * so once set the value never returns to -1.
	 */
	private long serverFreeDisk = -1;
	private UpdateFreeDiskJob updateFreeDiskJob;
	private static ServerDiskSpaceService instance = new ServerDiskSpaceService(); 
	
	public static ServerDiskSpaceService getInstance() {
		return instance;
	}
	
	private ServerDiskSpaceService() {
		updateFreeDiskJob = new UpdateFreeDiskJob();
	}
	
	/**
	 * @param kind The kind of requirement
	 * @return The disk requirement (never NULL)
	 */
	public ClientActionDiskRequirement getFreeDiskRequirement( ClientActionDiskRequirementKind kind ) {
		// Falls back to a new requirement of the same kind when the server runtime defines none,
		// so callers never receive null.
		ServerRuntime serverDefinition = AdminConsoleRoot.getRoot().getServerRuntime();
		ClientActionDiskRequirement actionRequirement = serverDefinition.getDiskRequirementFor( kind );
		if( actionRequirement == null ) {
			actionRequirement = new ClientActionDiskRequirement( kind );
		}
		return actionRequirement;
	}
	
	public boolean isEnoughFreeDisk( ClientActionDiskRequirement requirement ) {
		ServerRuntime serverDefinition = AdminConsoleRoot.getRoot().getServerRuntime();
		if( serverDefinition.hasDiskSpaceCheckDisabled() ) {
			return true;
		} else {
			// With no figure from the server the check passes and the action is allowed; only a
			// known value can make this method return false.
			if( serverFreeDisk == -1 ) {
				DeliveryLog.io().log( Level.WARNING, "Delivery Hub free disk space is not available");
				return true; // do not block the execution when the server itself cannot report how much space is available
			} else {
				// The comparison is inclusive: free space exactly equal to the minimum size
				// passes.
				if( serverFreeDisk >= requirement.getMinimumSize() ) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	public void updateFreeDiskSpace() {
		// A request made while the job is running is dropped, not queued, so the stored value is
		// whatever that run fetches.
		if(updateFreeDiskJob.getState() == Job.RUNNING) return;
		
		updateFreeDiskJob.schedule();
	}
	
	private class UpdateFreeDiskJob extends Job  {

		public UpdateFreeDiskJob() {
			super("Update server free disk");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			SystemHealthResponse serverHealth = null;
	    	try {
				serverHealth = DeliveryWebServiceClient.getInstance().invoke( new SystemHealthRequest() );
			} catch ( DeliveryException e ) {
				DeliveryLog.io().log( Level.WARNING, "Unable to retrieve server health from the server", e );
				// A failed call is only logged; the job still returns OK and leaves the stored
				// value unchanged.
				return Status.OK_STATUS;
			}
	    	if( serverHealth == null ) {
		    	DeliveryLog.io().log( Level.WARNING, "Unable to retrieve server health from the server" );
	    		return Status.OK_STATUS;
	    	}

	    	long currentServerFreeDisk = serverHealth.getDiskFree();
	    	// A negative disk figure from the server is ignored, which keeps the previous value,
	    	// or -1 if none has arrived yet.
	    	if(currentServerFreeDisk < 0) return Status.OK_STATUS;
	    	serverFreeDisk = currentServerFreeDisk;
			return Status.OK_STATUS;
		}
		
	}
	
	public long getFreeDiskSpace() {
		return serverFreeDisk;
	}
	
    public String getFormatedFreeDiskSpace() {
        // Uses MB below one binary gigabyte and GB from there up, with at most two decimals and an
        // "s" when the value exceeds 1. For example, 536870912 bytes gives "512 MBs", 1610612736
        // gives "1.5 GBs", and exactly 1073741824 gives "1 GB".
        return serverFreeDisk == -1 ? "N/A"
                : serverFreeDisk < GB ? MessageFormat.format(
                        "{0,number,#.##} MB{1}", new Object[] {
                                convertToMB(serverFreeDisk),
                                convertToMB(serverFreeDisk) > 1 ? "s" : "" })
                        : MessageFormat.format("{0,number,#.##} GB{1}",
                                new Object[] {
                                        convertToGB(serverFreeDisk),
                                        convertToGB(serverFreeDisk) > 1 ? "s"
                                                : "" });
    }
	  
	private double convertToMB( long bytes ) {
		 return bytes / MB;
	}
	
	private double convertToGB( long bytes ) {
		 return bytes / GB;
	}
}

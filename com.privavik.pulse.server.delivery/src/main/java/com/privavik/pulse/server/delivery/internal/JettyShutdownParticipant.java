/*
 * Stops the embedded Jetty HTTP server registered as "DELIVERY" during server shutdown, with
 * weight 20. stopped() schedules a system Job that performs the stop and then wakes the caller
 * through mutex. The caller waits at most 30 seconds, so shutdown continues even if Jetty takes
 * longer.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.service.IShutdownParticipant;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.http.jetty.JettyConfigurator;

public class JettyShutdownParticipant implements IShutdownParticipant {

	@Override
	public int getWeight() {
		return 20;
	}

	@Override
	public void stopped() {
		try {
			DeliveryLog.io().info("Scheduling embedded jetty shutdown request");
			
			// The caller holds mutex from before schedule() until wait() releases it. The job's
			// notifyAll therefore cannot run before the caller is waiting, so the wake-up is not
			// lost.
			synchronized( mutex ) {
    			new JettyStopJob().schedule();

    			// wait up to 30 seconds for the stop job to finish
    			try {
                    mutex.wait(30000);
                }
                catch (Exception e) {
                    // ignored
                }
			}

		} catch (Exception ee) {
			DeliveryLog.io().log(Level.WARNING,
					"Could not cleanly shutdown embedded HTTP server", ee);
		}
	}
	
	private final Object mutex = new Object();

	private class JettyStopJob extends Job {

		JettyStopJob() {
			super("stop-jetty");
			// A system job is not shown to users in progress reporting.
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			DeliveryLog.io().info("Shutting down embedded jetty now");
			try {
				JettyConfigurator.stopServer("DELIVERY");
			} catch (Exception ee) {
				DeliveryLog.io().log(Level.WARNING,
						"Could not cleanly shutdown embedded HTTP server", ee);
			}
			
			// Notifies even after a caught stop exception, so such an error does not make the
			// caller wait the full 30 seconds.
			synchronized (mutex) {
			    try {
			        mutex.notifyAll();
			    }
			    catch (Exception e) {
			        // ignored
			    }
            }
			
			return Status.OK_STATUS;
		}
		
	}
}

/*
 * Background job that runs one sequence for a contents home. It creates an isolated child machine
 * for the sequence ID and builds a context from the parent provider with that machine. It then
 * installs a DashContentsHomeContainer, through which the sequence reaches the home and the parent
 * container.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.dash.ui.container.IDashContentsHome;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.ISequenceMachine;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DashContentsHomeSequenceJob extends Job {

	private IScopedContextProvider contextProvider;
	private String sequenceID;

	private IDashContentsHome home;
	private IDashContainer container;

	/**
	 * Package-private; DashContainer.runSequenceForHome creates and schedules it, and the sequence
	 * ID doubles as the job name.
	 */
	DashContentsHomeSequenceJob(IDashContainer container,
			IDashContentsHome home, String sequenceID,
			IScopedContextProvider contextProvider) {
		super(sequenceID);
		setSystem(true);
		this.sequenceID = sequenceID;
		this.contextProvider = contextProvider;
		this.home = home;
		this.container = container;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			ISequenceMachine machine = contextProvider.getSequenceMachine()
					.newIsolatedChildMachine(sequenceID);

			IBaseContextProvider newContext = InstallerContextProvider
					.createContextFrom(contextProvider, machine);

			DashContentsHomeContainer tunnel = new DashContentsHomeContainer(
					container, home);

			// The tunnel is set on the context before the machine starts, and the same tunnel is
			// also passed to run directly.
			newContext.setContainer(tunnel);

			machine.run(newContext, tunnel);
		} catch (Throwable e) {
			InstallLog
					.sequence()
					.log(Level.SEVERE,
							"Fatal error processing sequence [" + sequenceID //$NON-NLS-1$
									+ "]", e); //$NON-NLS-1$ 
		}
		return Status.OK_STATUS;
	}

}

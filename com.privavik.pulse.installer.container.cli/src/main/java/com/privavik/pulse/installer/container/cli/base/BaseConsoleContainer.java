/*
 * Console implementation of the installer container: it keeps the context provider given at
 * preparation, plus the unattended flag and response file, and otherwise does little. Runnables
 * passed to runInContainer run synchronously on the caller's thread. Processors passed to
 * runInBackground run on a new low-priority daemon thread with a progress monitor that discards
 * progress. Step updates, module handling and processor cleanup do nothing, and startBranch
 * returns this same instance, so branches share its state.
 */
package com.privavik.pulse.installer.container.cli.base;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IStepsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;

@ContextConsumer (
    {
        IStepsContext.class,
        IConfigurationContext.class,
        IInstallerInstanceContext.class,
        IUndoInstallContext.class
    } 
)
public class BaseConsoleContainer implements IContainer {

    // Null until prepareContainer stores the provider; protected so subclasses can reach it.
    protected IScopedContextProvider contextProvider;
    // Defaults to false with a null file until setUnattended assigns both fields together.
    private boolean unattended;
    private File unattendedFile;

    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.installer.container.IContainer#prepareContainer(com.privavik.pulse.installer.context.IScopedContextProvider)
     */
    public void prepareContainer(IScopedContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.installer.container.IContainer#updateSteps()
     */
    public void updateSteps() {
        // not used in console context
    }

    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.installer.container.IContainer#hasFinished()
     */
    public boolean hasFinished() {
        // not used in console context
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.installer.container.IContainer#cleanup()
     */
    public void cleanup() {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.installer.container.IContainer#isUnattended()
     */
    public boolean isUnattended() {
        return this.unattended;
    }

    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.installer.container.IContainer#getUnattendedResponseFile()
     */
    public File getUnattendedResponseFile() {
        return this.unattendedFile;
    }

    /*
     * (non-Javadoc)
     * @see com.privavik.pulse.installer.container.IContainer#setUnattended(boolean, java.io.File)
     */
    public void setUnattended(boolean unattended, File unattendedFile) {
        this.unattended = unattended;
        this.unattendedFile = unattendedFile;
    }

    public void setModule(Module module) {

    }

    public Module getModule() {
        // Always null, because setModule discards its argument.
        return null;
    }

    public IContainer startBranch() {
        // No separate branch object is created, so callers share this container's unattended
        // settings.
        return this;
    }

    public void runInContainer(Runnable r) {
        // Runs on the calling thread and returns only when the runnable finishes; its exceptions
        // reach the caller.
        r.run();
    }

    public void runInBackground(Processor r) {
        // Returns without waiting, and no reference to the thread is kept.
        new BackgroundProcessorJob(r).start();
    }

    public void cleanupProcessors() {
    }

    private final static class BackgroundProcessorJob extends Thread {

        private Processor processor;

        public BackgroundProcessorJob(final Processor processor) {
            super("background-work");
            this.setPriority(MIN_PRIORITY);
            // As a daemon thread, an unfinished job does not keep the JVM running once the
            // non-daemon threads end.
            this.setDaemon(true);
            this.processor = processor;
        }

        public void run() {
            this.processor.run(new NullProgressMonitor());
        }
    }

	public String getMode() {
		return "console";
	}

	public void notifyExpiredInstaller() {
		// Only prints to standard output; it neither throws nor stops the installation itself.
		System.out.println(
			"This OneInstall-based installer has expired.\n\n" +
			"Please download a licensed version of this installer and retry.");
	}

}

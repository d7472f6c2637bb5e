package com.privavik.pulse.installer.container;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;

/**
 * Where a sequence runs (console, remote invocation or a window).
 */
public interface IContainer {

	void prepareContainer(IScopedContextProvider contextProvider);

	void updateSteps();

	/**
	 * True once the run's window is closed or the user cancelled it.
	 */
	boolean hasFinished();

	void cleanup();

	boolean isUnattended();

	File getUnattendedResponseFile();

	void setUnattended(boolean unattended, File responseFile);

	void setModule(Module module);

	Module getModule();

	IContainer startBranch();

	void runInContainer(Runnable runnable);

	void runInBackground(Processor processor);

	void cleanupProcessors();

	String getMode();

	void notifyExpiredInstaller();
}

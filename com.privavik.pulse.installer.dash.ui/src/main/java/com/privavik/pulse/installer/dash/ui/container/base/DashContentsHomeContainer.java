/*
 * Container handed to a sequence that runs for one contents home. It carries that home and
 * forwards shell, background work, progress, alerts and named-sequence calls to the parent dash
 * container. Calls that prepare, branch or close a container are inert here, so a child sequence
 * cannot set up or shut down the parent window through it.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.trans.ui.ITransAlertsProvider;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.dash.ui.container.IDashContentsContainer;
import com.privavik.pulse.installer.dash.ui.container.IDashContentsHome;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class DashContentsHomeContainer implements IDashContentsContainer {

	private IDashContainer container;
	private IDashContentsHome home;

	public DashContentsHomeContainer(IDashContainer container,
			IDashContentsHome home) {
		this.container = container;
		this.home = home;
	}

	public void prepareContainer(IScopedContextProvider context) {
	}

	public void updateSteps() {
	}

	/**
	 * Always false: only disposal of the parent's shell marks the dash as finished, and the parent
	 * reports that itself.
	 */
	public boolean hasFinished() {
		return false;
	}

	public void cleanup() {
	}

	public boolean isUnattended() {
		return false;
	}

	public File getUnattendedResponseFile() {
		return null;
	}

	public void setUnattended(boolean unattendedInstall,
			File unattendedResponseFile) {
	}

	public void setModule(Module module) {
	}

	public Module getModule() {
		return null;
	}

	/**
	 * Returns itself, so branches of a child sequence keep the same home and parent.
	 */
	public IContainer startBranch() {
		return this;
	}

	public void runInContainer(Runnable containerJoin) {
		container.runInContainer(containerJoin);
	}

	public void runInBackground(Processor processRunner) {
		container.runInBackground(processRunner);
	}

	/**
	 * Unlike cleanup, processor cleanup reaches the parent container.
	 */
	public void cleanupProcessors() {
		container.cleanupProcessors();
	}

	public String getMode() {
		return container.getMode();
	}

	public void notifyExpiredInstaller() {
	}

	public Shell getShell() {
		return container.getShell();
	}

	public void runDash() {
	}

	public void runInBackground(IRunnableWithProgress processor) {
		container.runInBackground(processor);
	}

	public ITransProgressMonitor newProgressMonitor() {
		return container.newProgressMonitor();
	}

	public void registerProgressProvider(ITransProgressProvider provider) {
		container.registerProgressProvider(provider);
	}

	public void registerAlertsProvider(ITransAlertsProvider provider) {
		container.registerAlertsProvider(provider);
	}

	/**
	 * Forwards the home it is given, not the stored one, so a child sequence can start sequences
	 * for other homes.
	 */
	public void runSequenceForHome(IDashContentsHome home, String sequenceID) {
		container.runSequenceForHome(home, sequenceID);
	}

	public void setNamedSequence(String alias, String sequenceID) {
		container.setNamedSequence(alias, sequenceID);
	}

	public String getNamedSequence(String alias) {
		return container.getNamedSequence(alias);
	}

	/**
	 * The home this child sequence was started for, as passed in by the sequence job.
	 */
	public IDashContentsHome getHome() {
		return home;
	}

	/**
	 * Shutdown from a child sequence does nothing; only the parent container disposes the shell.
	 */
	public void shutdown() {
	}

}

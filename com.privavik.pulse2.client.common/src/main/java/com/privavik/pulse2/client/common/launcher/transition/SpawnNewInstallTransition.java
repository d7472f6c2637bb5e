/*
 * Carries the position and size of a wizard window to the launcher flow along with the request to
 * spawn a new install.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class SpawnNewInstallTransition extends AbstractTransition {

	/**
	 * All four values are 0 until setWizardLocation sets them together.
	 */
	private int wizardX;
	private int wizardY;
	private int wizardWidth;
	private int wizardHeight;

	public SpawnNewInstallTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	/**
	 * Takes x, y, width and height in that order. There is no range check, so negative or zero
	 * sizes are stored as given.
	 */
	public void setWizardLocation(int wizardX, int wizardY, int wizardWidth,
			int wizardHeight) {
		this.wizardX = wizardX;
		this.wizardY = wizardY;
		this.wizardWidth = wizardWidth;
		this.wizardHeight = wizardHeight;
	}

	public int getWizardX() {
		return wizardX;
	}

	public int getWizardY() {
		return wizardY;
	}

	public int getWizardWidth() {
		return wizardWidth;
	}

	public int getWizardHeight() {
		return wizardHeight;
	}

}

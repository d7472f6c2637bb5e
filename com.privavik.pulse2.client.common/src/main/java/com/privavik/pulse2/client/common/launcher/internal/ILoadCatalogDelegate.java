/*
 * A load step: perform does the work under a progress monitor, and getNextState names the
 * following launcher state.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.launcher.State;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ILoadCatalogDelegate {

	public void perform(IProgressMonitor monitor) throws Exception;

	public State getNextState(LauncherFlow launcher);
}

package com.privavik.pulse.installer.dash.ui.container;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.trans.ui.ITransAlertsProvider;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.installer.container.IContainer;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Container that owns the installer shell, shows progress and alerts through registered providers,
 * runs work in the background, and can start other sequences inside a home.
 */
public interface IDashContainer extends IContainer {

    /**
     * Retrieves the shell used by this dash container
     */
    public Shell getShell();
    
    public void runDash();

    /**
     * Runs a task in a background thread so as to not interfere with progress
     * screen
     */
    public void runInBackground(IRunnableWithProgress processor);

    /**
     * Acquires a new progress monitor for reporting progress to the user.
     */
    public ITransProgressMonitor newProgressMonitor();

    public void registerProgressProvider(ITransProgressProvider provider);

    public void registerAlertsProvider(ITransAlertsProvider provider);

    public void runSequenceForHome(IDashContentsHome home, String sequenceID);

    /**
     * Maps an alias to a sequence ID; setting the same alias again replaces the earlier ID.
     */
    public void setNamedSequence(String alias, String sequenceID);

    /**
     * Returns null for an alias that has not been set.
     */
    public String getNamedSequence(String alias);

    public void shutdown();

}

package com.privavik.pulse2.client.common.exec;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * 
 * Delegate for additional behavior during the startup flow.
 * 
 *
 */
public interface IPulseApplicationDelegate {

    /**
     * Called for the current application.
     * 
     * @param shellId
     *            window to parent potential dialogs to
     * @return status of the validation
     */
    public IStatus validateUser(int shellId);

    /**
     * Prepare application if necessary.
     * 
     * @param shellId
     *            window to parent potential dialogs to
     * @param monitor
     *            progress monitor for the action
     */
    public void prepareApplication(int shellId, IProgressMonitor monitor);

    /**
     * Returns application label to display during splash.
     * 
     * @return application label or null if not available
     */
    public String getApplicationName();

    /**
     * Returns application loading description or null if unused.
     * 
     * @return application loading description
     */
    public String getLoadingDescription();

}

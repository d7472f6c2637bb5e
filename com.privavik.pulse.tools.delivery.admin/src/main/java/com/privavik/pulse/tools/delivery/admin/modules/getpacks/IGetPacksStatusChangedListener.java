/*
 * Callbacks through which views registered with GetPacksController learn that a pack install was
 * queued, finished or failed.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;

public interface IGetPacksStatusChangedListener {
    
    void packInstallQueued(SoftwarePackInstaller installer);
    
    void packInstalled(SoftwarePackInstaller installer);
    
    void packInstallFailed(SoftwarePackInstaller installer);
}

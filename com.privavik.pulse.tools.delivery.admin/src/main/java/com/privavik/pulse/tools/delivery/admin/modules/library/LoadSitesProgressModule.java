/*
 * Progress module whose only code passes the title, description and message keys from
 * LoadSitesProgressKeys to AbstractProgressModule, in that order. The class annotations declare
 * the GUI container it needs, the key set it reads and a required fatal-error condition.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

/**
 * Module implementation
 * 
 */
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(LoadSitesProgressKeys.class)
@ModuleOn(required = "fatal-error")
public class LoadSitesProgressModule extends AbstractProgressModule {

    public LoadSitesProgressModule() {
        super(LoadSitesProgressKeys.TITLE, LoadSitesProgressKeys.DESCRIPTION, LoadSitesProgressKeys.MESSAGE);
    }
}

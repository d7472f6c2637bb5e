/*
 * Declares a progress module whose title, subtitle and description keys come from SDCSuccessKeys
 * and are handed to AbstractProgressModule in that order; ModuleOn ties it to the "fatal-error"
 * requirement.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.processors.LoadUpdateSitesKeys;

@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer( { SDCSuccessKeys.class, LoadUpdateSitesKeys.class, AdminConsoleKeys.class })
@ModuleOn(required = "fatal-error")
public class SDCSuccessProgressModule extends AbstractProgressModule {
	public SDCSuccessProgressModule() {
		super(SDCSuccessKeys.SDC_SUCCESS_PROGRESS_TITLE,
				SDCSuccessKeys.SDC_SUCCESS_PROGRESS_SUBTITLE,
				SDCSuccessKeys.SDC_SUCCESS_PROGRESS_DESCRIPTION);
	}
}

package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

/**
 * Module created to show a progress bar while the installers info is being loaded from the server.
 *
 */
@ModuleOn( required = "fatal-error" )
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( LoadInstallersProgressKeys.class )
public class GetPacksInstallersProgressModule extends AbstractProgressModule
{
	/**
	 * General parameters are passed to superclass.
	 */
	public GetPacksInstallersProgressModule()
	{
		// Title, description and message are the LoadInstallersProgressKeys named in
		// @ConfigurationConsumer.
		super( LoadInstallersProgressKeys.TITLE, LoadInstallersProgressKeys.DESCRIPTION, LoadInstallersProgressKeys.MESSAGE);
	}
}

/*
 * Progress page for package creation that adds nothing to AbstractProgressModule beyond choosing
 * its title, description and message keys, and it is only active when the "fatal-error" condition
 * named in @ModuleOn is met.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.modules;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;
import com.privavik.pulse.tools.delivery.admin.modules.CreateDeliveryPackageProgressKeys;

/**
 * Shows progress while a JetBrains delivery package is created
 */
@ContainerConsumer (IGUIContainer.class)
@ConfigurationConsumer (CreateDeliveryPackageProgressKeys.class)
@ModuleOn (required={"fatal-error"})
public class CreateJetBrainsPackageProgressModule extends AbstractProgressModule {

	/**
	 * Initializes a new jetbrains-create-package-progress
	 */
	public CreateJetBrainsPackageProgressModule () {
		// The three texts are passed to the base constructor in title, description, message order
		// and come from the shared progress key set declared in @ConfigurationConsumer.
		super (CreateDeliveryPackageProgressKeys.TITLE,
				CreateDeliveryPackageProgressKeys.DESCRIPTION,
				CreateDeliveryPackageProgressKeys.MESSAGE);
	}
}

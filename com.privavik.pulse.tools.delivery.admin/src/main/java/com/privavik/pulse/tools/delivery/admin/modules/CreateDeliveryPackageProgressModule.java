/*
 * Shows a progress page while a delivery package is created. All behaviour comes from
 * AbstractProgressModule; this class only chooses which configured texts the page displays.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( CreateDeliveryPackageProgressKeys.class )
@ModuleOn( required = "fatal-error" )
public class CreateDeliveryPackageProgressModule extends AbstractProgressModule {

	public CreateDeliveryPackageProgressModule() {
		// The keys are passed in title, description, message order, and this order has to match
		// the order of the superclass constructor's parameters.
		super(
			CreateDeliveryPackageProgressKeys.TITLE,
			CreateDeliveryPackageProgressKeys.DESCRIPTION,
			CreateDeliveryPackageProgressKeys.MESSAGE 
		);
	}
	
}

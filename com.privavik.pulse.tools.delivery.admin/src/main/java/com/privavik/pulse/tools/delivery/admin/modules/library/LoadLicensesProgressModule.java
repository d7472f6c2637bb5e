/*
 * Progress module for loading licenses, whose title, message and description text all come from
 * LoadLicensesProgressKeys.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

@ContainerConsumer( { IGUIContainer.class } )
@ConfigurationConsumer( { LoadLicensesProgressKeys.class } )
public class LoadLicensesProgressModule extends AbstractProgressModule {

	public LoadLicensesProgressModule() {
		// Arguments go in title, message, description order, which differs from the order the keys
		// are declared in.
		super( LoadLicensesProgressKeys.TITLE, LoadLicensesProgressKeys.MESSAGE, LoadLicensesProgressKeys.DESCRIPTION );
	}

}

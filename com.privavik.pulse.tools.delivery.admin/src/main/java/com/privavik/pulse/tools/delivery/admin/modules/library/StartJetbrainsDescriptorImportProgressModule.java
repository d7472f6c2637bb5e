/*
 * Provides a GUI progress step whose title, description and message all come from
 * LoadSitesProgressKeys. AbstractProgressModule supplies the behaviour, and the annotations bind
 * the module to the GUI container and to the "fatal-error" requirement.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(LoadSitesProgressKeys.class)
@ModuleOn(required = "fatal-error")
public class StartJetbrainsDescriptorImportProgressModule extends AbstractProgressModule {
	/**
	 * The three keys are passed in the order title, description, message that the superclass
	 * constructor takes.
	 */
	public StartJetbrainsDescriptorImportProgressModule() {
		super(LoadSitesProgressKeys.TITLE,
				LoadSitesProgressKeys.DESCRIPTION,
				LoadSitesProgressKeys.MESSAGE);
	}
}

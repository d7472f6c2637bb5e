/*
 * Defines a GUI progress module with no logic of its own; its constructor hands three keys from
 * the consumed configuration class, for title, description and message, to the inherited
 * progress-module base class.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;

/**
 * The annotations name the GUI container type and the key class this module consumes, and tie it
 * to the "fatal-error" requirement.
 */
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(StartLibraryVersionImportProgressKeys.class)
@ModuleOn(required = "fatal-error")
public class StartLibraryVersionImportProgressModule extends AbstractProgressModule {
	public StartLibraryVersionImportProgressModule() {
		// Passes keys, not literal strings.
		super(StartLibraryVersionImportProgressKeys.TITLE,
				StartLibraryVersionImportProgressKeys.DESCRIPTION,
				StartLibraryVersionImportProgressKeys.MESSAGE);
	}
}

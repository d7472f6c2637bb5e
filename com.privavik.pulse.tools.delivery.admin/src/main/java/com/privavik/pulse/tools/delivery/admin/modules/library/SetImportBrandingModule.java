/*
 * Defines a wizard step that opens a new library branding page and blocks until the container is
 * done with it. The class annotations name the GUI container it uses and the configuration, images
 * and shell branding contexts it consumes. They also name LibraryVersionImportContext as the
 * context it provides and SetImportBrandingKeys as the key set it reads. run ignores the
 * direction, so going forward and coming back both show a fresh page.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

/**
 * Module to display a branding page to a user with the ability to modify the title and version.
 */
@CloseWithoutCancel
@ContainerConsumer({ IGUIContainer.class })
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class })
@ContextProvider(LibraryVersionImportContext.class)
@ConfigurationConsumer(SetImportBrandingKeys.class)
public class SetImportBrandingModule extends Module 
{
	public SequenceResult run(RunDirection direction) 
	{
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		
		container.showPage(new SetImportBrandingPage());
		// Whatever waitForModule returns is passed straight back as this step's result.
		return container.waitForModule();
	}
}

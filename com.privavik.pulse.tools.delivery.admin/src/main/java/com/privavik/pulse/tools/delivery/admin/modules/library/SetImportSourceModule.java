/*
 * Defines a wizard step that opens a new source-site page and blocks until the container is done
 * with it. The class annotations name the GUI container it uses and the configuration, images and
 * shell branding contexts it consumes. They also name LibraryVersionImportContext as the context
 * it provides, and SetImportSourceKeys and AdminConsoleKeys as the key sets it reads. run ignores
 * the direction, so each visit builds a fresh page.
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
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

/**
 * Module to display a page with the ability to choose the source sites.
 */
@CloseWithoutCancel
@ContainerConsumer({ IGUIContainer.class })
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class })
@ContextProvider(LibraryVersionImportContext.class)
@ConfigurationConsumer({SetImportSourceKeys.class, AdminConsoleKeys.class})
public class SetImportSourceModule extends Module
{
	public SequenceResult run(RunDirection direction) 
	{
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		
		container.showPage(new SetImportSourcePage());
		// Whatever waitForModule returns is passed straight back as this step's result.
		return container.waitForModule();
	}
}

/*
 * Module that stops the import flow on the missing-descriptors warning page until the user leaves
 * it. run fetches the GUI container, shows a new MissingDescriptorsWarningPage and returns
 * whatever result the container hands back when the page finishes; the page's goForward either
 * jumps back to the parent sequence or cancels the container. The annotations list the contexts it
 * reads, the LibraryVersionImportContext it provides, the cancel condition it requires and that it
 * closes without cancelling.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

/**
 * MissingDescriptorsWarning module implementation
 * 
 */
@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({
	IConfigurationContext.class,
	IImagesContext.class,
	IShellBrandingContext.class
})
@ConfigurationConsumer(MissingDescriptorsKeys.class)
@ContextProvider(LibraryVersionImportContext.class)
@ModuleOn(required="cancel")
public class MissingDescriptorsWarningModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);
		// A new page is built on every run, so its accept flag starts false each time the warning
		// appears.
		container.showPage(new MissingDescriptorsWarningPage());
		return container.waitForModule();
	}
}

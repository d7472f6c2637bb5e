/*
 * Shows ShowExposedSoftwarePage in the GUI container and returns whatever result the container
 * reports once the page finishes. It declares the same container, contexts and provided
 * LibraryVersionImportContext as the JetBrains module, but uses only the ShowExposedSoftwareKeys
 * key set. The direction argument is ignored.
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

@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class })
@ContextProvider(LibraryVersionImportContext.class)
@ConfigurationConsumer(ShowExposedSoftwareKeys.class)
public class ShowExposedSoftwareModule extends Module {
	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(
				IGUIContainer.class);
		// A new page instance is made on each run, whether going forward or back.
		container.showPage(new ShowExposedSoftwarePage());

		// Blocks until the page finishes, and returns its result unchanged.
		return container.waitForModule();
	}
}

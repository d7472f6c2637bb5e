/*
 * Module step that shows the binary contents source page in the GUI container and blocks until the
 * page sequence finishes, returning its result. The annotations declare the container, contexts
 * and configuration key sets the module consumes, and that it provides
 * LibraryVersionImportContext, which the pages read and fill.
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
 * Gets the binary contents archive for the library version being imported.
 */
@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
        IShellBrandingContext.class })
@ContextProvider(LibraryVersionImportContext.class)
@ConfigurationConsumer({ SetBinaryContentsSourceKeys.class,
        AdminConsoleKeys.class })
public class SetBinaryContentsSourceModule extends Module {

    @Override
    public SequenceResult run(RunDirection direction) {
        IGUIContainer container = getContextProvider()
                .getContainer(IGUIContainer.class);
        container.showPage(new SetBinaryContentsSourcePage());

        // waitForModule blocks until the pages end the module; the direction argument is not read,
        // so entering forward or backward shows the same first page.
        return container.waitForModule();
    }
}

/*
 * Shows the JetBrains add-file page in the GUI container and waits until it finishes, then returns
 * the page's sequence result. The annotations declare the container, the contexts it reads, the
 * key sets it uses, and LibraryVersionImportContext, which the page fills in goForward. The run
 * direction is ignored. Each run builds a new page, so its jetbrainsFile starts out null whichever
 * way the user arrives.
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

@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
        IShellBrandingContext.class })
@ContextProvider(LibraryVersionImportContext.class)
@ConfigurationConsumer({ SetJetbrainsContentsSourceKeys.class,
        AdminConsoleKeys.class })
public class SetJetbrainsContentsSourceModule extends Module
{
    @Override
    public SequenceResult run( RunDirection direction )
    {
        IGUIContainer container = getContextProvider().getContainer(
                IGUIContainer.class );
        container.showPage( new SetJetbrainsContentsSourceAddFilePage() );
        // Blocks until the page returns next or back, and passes that result on as this module's
        // outcome.
        return container.waitForModule();
    }

}

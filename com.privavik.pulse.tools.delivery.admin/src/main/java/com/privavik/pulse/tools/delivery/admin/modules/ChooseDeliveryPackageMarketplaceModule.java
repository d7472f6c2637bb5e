/*
 * Puts the marketplace page into the GUI container and blocks until the user navigates away, so
 * the module's result is whatever that navigation produces. The annotations declare the container
 * and contexts the page reads, and the provided branding context keeps the choice between runs.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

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
import com.privavik.pulse.tools.delivery.admin.contexts.DeliveryPackageBrandingContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IAccessControlContext;

/**
 * Shows the marketplace choice page. The page stores the chosen marketplace ID in the
 * DeliveryPackageBrandingContext provided here.
 */
@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class, IAccessControlContext.class})
@ContextProvider(DeliveryPackageBrandingContext.class)
@ConfigurationConsumer( ChooseDeliveryPackageMarketplaceKeys.class )
public class ChooseDeliveryPackageMarketplaceModule extends Module {
    // The direction is ignored, so the page is shown whether the sequence arrives going forward or
    // backward.
    public SequenceResult run(RunDirection runDirection) {
        IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
        // A new page is built on every run, and it rebuilds its list and re-checks the row from
        // the ID stored in the context, so returning here restores the earlier choice.
        container.showPage(new ChooseDeliveryPackageMarketplacePage());
        // The sequence result comes from the user's navigation on the page.
        return container.waitForModule();
    }
}

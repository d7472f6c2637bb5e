/*
 * A wizard step that shows the thanks page in the GUI container and waits until the user leaves
 * it, returning that wait's sequence result. The annotations declare the container, contexts and
 * configuration keys it uses, and that it provides the success context.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessContext;

@ContainerConsumer (IGUIContainer.class)
@ContextConsumer ({
    IConfigurationContext.class,
    IShellBrandingContext.class,
    ISimpleNetworkSettingsContext.class,
    IOriginalNetworkSettingsContext.class})
@ConfigurationConsumer (SDCSuccessKeys.class)
@ContextProvider (ISDCSuccessContext.class)
public class SDCSuccessThanksModule extends Module {
    // runDirection is not consulted, so entering this step from either direction shows a new
    // thanks page.
    public SequenceResult run(RunDirection runDirection) {
        IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
        
        container.showPage(new SDCSuccessThanksPage());
        return container.waitForModule();
    }
}

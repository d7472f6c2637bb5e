/*
 * A wizard step that opens the main success page for the dashboard held in the success context,
 * then waits until the user leaves it. It relies on showSequence in SDCSuccessServices having
 * stored the dashboard in that context before the machine runs.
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
public class SDCSuccessWelcomeModule extends Module {

  @Override
  public SequenceResult run(RunDirection dir) {
    IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
    ISDCSuccessContext sdcSuccessContext = getContextProvider().getContext(ISDCSuccessContext.class);
    SDCSuccessPage page = new SDCSuccessPage(sdcSuccessContext.getDashboard());
    container.showPage(page);
    return container.waitForModule();
  }
}

/*
 * Shows the participate form in the GUI container and blocks until the container reports a result.
 * The annotations name the container and contexts it reads, SDCSuccessKeys as its configuration,
 * and ISDCSuccessParticipateContext as the context it provides, which the page fills in goForward.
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
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessParticipateContext;

@ContainerConsumer(IGUIContainer.class)
@ContextConsumer( { IConfigurationContext.class, IShellBrandingContext.class,ISimpleNetworkSettingsContext.class,IOriginalNetworkSettingsContext.class})
@ConfigurationConsumer(SDCSuccessKeys.class)
@ContextProvider(ISDCSuccessParticipateContext.class)
public class SDCSuccessParticipateModule extends Module {

	// A new page is shown on every run, whatever the direction, so earlier input is not kept in
	// the fields.
	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer gui = getContextProvider().getContainer(IGUIContainer.class);
		gui.showPage(new SDCSuccessParticipatePage());
		return gui.waitForModule();
	}

}

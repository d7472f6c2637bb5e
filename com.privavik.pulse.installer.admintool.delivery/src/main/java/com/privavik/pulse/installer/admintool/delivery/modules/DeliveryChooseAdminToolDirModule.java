/*
 * A wizard step that shows the admin tool directory selection page in the GUI container. It
 * returns whatever navigation result the container reports once the user leaves. The step ignores
 * the run direction, so the same page appears whether it is reached going forward or going back.
 */
package com.privavik.pulse.installer.admintool.delivery.modules;

import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.admintool.delivery.processors.DeliveryAdminToolKeys;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;

/**
 * The admin tool context is listed as consumed here alongside the configuration and shell branding
 * contexts.
 */
@ContextConsumer( {
    IConfigurationContext.class, IShellBrandingContext.class, IDeliveryAdminToolContext.class })
@ContainerConsumer( {
    IGUIContainer.class })
@ConfigurationConsumer( {
    // Both the generic directory selection keys and the delivery admin tool keys are declared as
    // configuration for this step.
    DirectorySelectionKeys.class, DeliveryAdminToolKeys.class })
@SuppressWarnings("nls")
public class DeliveryChooseAdminToolDirModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new DeliveryChooseAdminToolDirPage());
		// Blocks until the user navigates away, then passes the result back unchanged.
		return container.waitForModule();
	}

}

/*
 * Wizard step that either skips itself or shows ChooseJetBrainsPackagePage, depending on whether
 * the SoftwarePackContext is set to create a secondary version. Each run fetches the context and
 * the GUI container from the context provider, and the returned SequenceResult tells the sequence
 * whether to move forward or back.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.modules;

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
import com.privavik.pulse.tools.delivery.admin.contexts.IAccessControlContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.modules.CreateDeliveryPackageBrandingKeys;

@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({
		IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class, IAccessControlContext.class,
		SoftwarePackContext.class })
@ContextProvider(SoftwarePackContext.class)
@ConfigurationConsumer(CreateDeliveryPackageBrandingKeys.class)
public class ChooseJetBrainsPackageModule extends Module {

	
	public SequenceResult run(RunDirection direction) {
		SoftwarePackContext sctx = getContextProvider().getContext(SoftwarePackContext.class);
		final IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);
		
//		When creating a secondary version the package is not prompted for;
//		otherwise the package is chosen on the ChooseJetBrainsPackagePage.
		if (sctx.isCreateSecondary()) {
			// Skipping keeps the direction of travel: arriving while going backward returns back,
			// so the user passes over this step to the one before it; otherwise the sequence moves
			// on to the next step.
			return direction == RunDirection.BACKWARD ? SequenceResult.createBack() : SequenceResult.createNext();
		} else {
			container.showPage(new ChooseJetBrainsPackagePage());
			// The result is whatever SequenceResult the container reports for the page just shown.
			return container.waitForModule();
		}
	}

}

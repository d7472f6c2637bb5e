package com.privavik.pulse.tools.delivery.admin.eclipsestd.modules;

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

/**
 * Module for one wizard step. It shows the Eclipse version and package page, unless the secondary
 * choice was already made. It provides SoftwarePackContext, which the page fills in when moving
 * forward.
 */
@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class, IAccessControlContext.class, SoftwarePackContext.class })
@ContextProvider(SoftwarePackContext.class)
@ConfigurationConsumer(CreateDeliveryPackageBrandingKeys.class)
public class ChooseEclipseStdPackageModule extends Module {

	@Override
	public SequenceResult run(Module.RunDirection direction) {
		SoftwarePackContext ctx = getContextProvider()
				.getContext(SoftwarePackContext.class);
		IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);

		// When the context already has a secondary version, no page is shown and the sequence
		// goes on at once in the direction it runs, so Back also passes through this step.
		if (ctx.isCreateSecondary()) {

			// we skip this page as we have already chosen the secondary version
			return direction == Module.RunDirection.BACKWARD ? SequenceResult.createBack() : SequenceResult.createNext();

		} else {

			container.showPage(new ChooseEclipseStdPackagePage());
			// Blocks until the page ends the step; the result is what the page's goForward or
			// goBackward returned.
			return container.waitForModule();
		}

	}

}

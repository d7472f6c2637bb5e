/*
 * Runs the delivery-package creation step. It looks up the GUI container from the context
 * provider, shows the branding page and returns the SequenceResult from the container's
 * waitForModule call. The annotations declare what this module expects: its container, its
 * consumed contexts and configuration keys, and the branding and software pack contexts it offers.
 * The run direction is never read, so the same page is shown whichever way the sequence moves.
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
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

@CloseWithoutCancel
@ContainerConsumer( IGUIContainer.class )
@ContextConsumer( { IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class, IAccessControlContext.class } )
@ContextProvider( { DeliveryPackageBrandingContext.class,
		SoftwarePackContext.class } )
@ConfigurationConsumer( {
		CreateDeliveryPackageBrandingKeys.class, PackageDetailsKeys.class
})
public class CreateDeliveryPackageModule extends Module {

	@Override
	public SequenceResult run( Module.RunDirection direction ) {
		// The container is fetched on each run rather than kept in a field, so every run uses
		// whatever IGUIContainer the provider holds at that moment.
		IGUIContainer container = getContextProvider().getContainer( IGUIContainer.class );

		container.showPage( new CreateDeliveryPackageBrandingPage() );
		// The page must be shown before waitForModule is called, and the container's
		// SequenceResult is passed back unchanged.
		return container.waitForModule();
	}
	
}

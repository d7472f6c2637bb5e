/*
 * Shows the Get Packs page in the GUI container and blocks until that page ends the module. The
 * annotations declare that it provides IGetPacksContext and consumes the configuration, shell
 * branding, get-packs and both network settings contexts, the AdminConsoleKeys configuration and
 * an IGUIContainer. run ignores the direction and returns whatever result waitForModule gives.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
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
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.IGetPacksContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;

@ContextProvider( IGetPacksContext.class )
@ContextConsumer( { IConfigurationContext.class, IShellBrandingContext.class,
		IGetPacksContext.class, ISimpleNetworkSettingsContext.class, IOriginalNetworkSettingsContext.class } )
@ConfigurationConsumer( { AdminConsoleKeys.class } )
@ContainerConsumer( IGUIContainer.class )
@CloseWithoutCancel
public class GetPacksModule extends Module
{
	@Override
	public SequenceResult run( RunDirection direction )
	{
		IGUIContainer container = this.getContextProvider().getContainer( IGUIContainer.class );
		// The page gets this module's context provider, so it reaches the same contexts the module
		// declares.
		container.showPage( new GetPacksPage( this.getContextProvider() ) );
		return container.waitForModule();
	}
}

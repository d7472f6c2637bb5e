/*
 * Shows the branding page for a new delivery package and returns whatever sequence result the GUI
 * container yields once that page is done. run ignores its direction argument, so the page is
 * shown the same way whether the sequence moves forward or back. The class annotations list the
 * contexts, container and key sets the module consumes, and the two contexts it provides.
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
import com.privavik.pulse.tools.delivery.admin.contexts.DeliveryPackageBrandingContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IAccessControlContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.modules.CreateDeliveryPackageBrandingKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

/**
 * Creates new delivery packages.
 */
@CloseWithoutCancel
@ContainerConsumer (IGUIContainer.class)
@ContextConsumer ({IConfigurationContext.class, 
                    IImagesContext.class,
                    IShellBrandingContext.class,
                    IAccessControlContext.class})
@ContextProvider ({DeliveryPackageBrandingContext.class,
                    SoftwarePackContext.class})
@ConfigurationConsumer ({CreateDeliveryPackageBrandingKeys.class,
                        PackageDetailsKeys.class, 
                        JetBrainsDeliveryPackageKeys.class})
public class CreateJetBrainsDeliveryPackageModule extends Module {

	/**
	 * Initializes a new JetBrains create delivery package module
	 */
	public CreateJetBrainsDeliveryPackageModule () {
	}
	
	/**
	 * @see Module#run(Module.RunDirection)
	 */
	@Override
	public SequenceResult run (RunDirection direction) {
		// The container type looked up here is the one named in the class's @ContainerConsumer
		// annotation.
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		// A new page instance is created on each run, so no page state carries over between
		// visits.
		container.showPage(new CreateJetBrainsDeliveryPackageBrandingPage());
		// The container's result is returned unchanged, so the container, not this module, decides
		// which step the sequence takes next.
		return container.waitForModule();
	}
}

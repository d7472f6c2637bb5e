/*
 * Startup module that hands control to the dash container. run() takes the container and
 * registers, under the name "startup", the sequence that a jump to "startup" resolves to. It then
 * starts the dash and returns a next result. The annotations declare what the framework supplies:
 * the dash container, the listed configuration key sets for package creation, optional software
 * choice and library import, and a required "startup" condition.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.module.ui.choice.ChooseOptionalSoftwareKeys;
import com.privavik.pulse.tools.delivery.admin.modules.library.ChooseExposedSoftwareKeys;
import com.privavik.pulse.tools.delivery.admin.modules.library.LoadSitesProgressKeys;
import com.privavik.pulse.tools.delivery.admin.modules.library.SetImportBrandingKeys;
import com.privavik.pulse.tools.delivery.admin.modules.library.SetImportSourceKeys;
import com.privavik.pulse.tools.delivery.admin.modules.library.ShowExposedSoftwareKeys;
import com.privavik.pulse.tools.delivery.admin.modules.library.StartLibraryVersionImportProgressKeys;

@CloseWithoutCancel
@ContainerConsumer(IDashContainer.class)
@ConfigurationConsumer({ CreateDeliveryPackageBrandingKeys.class,
	CreateDeliveryPackageProgressKeys.class, ChooseOptionalSoftwareKeys.class,
	ChoicePageKeys.class, LoadSitesProgressKeys.class,
	StartLibraryVersionImportProgressKeys.class, SetImportBrandingKeys.class,
	SetImportSourceKeys.class, ChooseExposedSoftwareKeys.class,
	ShowExposedSoftwareKeys.class })
@ModuleOn(required="startup")
public class AdminConsoleRegisterModule extends Module {
    
    public SequenceResult run(RunDirection direction) {
        IDashContainer dashContainer = getContextProvider().getContainer(IDashContainer.class);
        // The named sequence is registered before runDash is called, so it is already in place
        // when the dash starts.
        dashContainer.setNamedSequence("startup", createJumpResult("startup").getSequenceIdentifier().getSequence());
        dashContainer.runDash();
        return SequenceResult.createNext();
    }
}

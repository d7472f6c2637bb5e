/*
 * Installer module that puts a ChooseMyEclipsePackPage into the GUI container and then blocks
 * until the container reports the module's result. The annotations tie it to IGUIContainer and
 * list the contexts it provides and the configuration key sets it consumes: the generic
 * choice-page keys plus the pack title and message keys.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.modules;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;

@ContainerConsumer(IGUIContainer.class)
@ContextProvider({
	SoftwarePackContext.class,
	IConfigurationContext.class, 
	IShellBrandingContext.class, 
	IImagesContext.class,
	IInstallerInstanceContext.class
})
@ConfigurationConsumer ({ChoicePageKeys.class, ChooseMyEclipsePackKeys.class})
@CloseWithoutCancel		
public class ChooseMyEclipsePackModule extends Module {

	// Ignores direction, so the same page is shown whether the sequence moves forward or back; the
	// result is whatever waitForModule returns.
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new ChooseMyEclipsePackPage());
		
		return container.waitForModule();
	}

}

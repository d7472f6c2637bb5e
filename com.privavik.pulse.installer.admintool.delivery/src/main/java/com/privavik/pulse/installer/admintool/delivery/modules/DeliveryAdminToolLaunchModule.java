/*
 * A wizard step that shows the launch page and waits for the user to leave it. If the user moves
 * forward with the launch option ticked, it runs each common processor in turn. The class
 * annotations list the contexts, the GUI container and the configuration key class that the step
 * consumes.
 */
package com.privavik.pulse.installer.admintool.delivery.modules;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.message.BlueprintLaunchKeys;
import com.privavik.pulse.installer.module.ui.message.BlueprintLaunchPage;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.NullProgressMonitor;

@CloseWithoutCancel
@SuppressWarnings("nls")
@ContextConsumer( {
		IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class })
@ContainerConsumer( {IGUIContainer.class})
@ConfigurationConsumer( {BlueprintLaunchKeys.class})
public class DeliveryAdminToolLaunchModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		// The container shows the page. waitForModule blocks until the user navigates, and its
		// result says which way they went.
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		BlueprintLaunchPage launchPage = new BlueprintLaunchPage();
		container.showPage(launchPage);
		SequenceResult sr = container.waitForModule();
		// Processors run only when both conditions hold, forward navigation and the launch
		// checkbox being ticked. Going back, or leaving the box unticked, skips them.
		if (sr.getType() == SequenceResult.SequenceResultType.NEXT && launchPage.shouldLaunch()) {
			//launch admin tool
			for (Processor processor: getCommonProcessors()) {
				// Each processor gets a fresh NullProgressMonitor, so no progress is shown while
				// the tool is being launched.
				processor.run(new NullProgressMonitor());
			}
		}
		// The container's result is returned whether or not the processors ran, so back and next
		// still reach the sequence.
		return sr;
	}

}

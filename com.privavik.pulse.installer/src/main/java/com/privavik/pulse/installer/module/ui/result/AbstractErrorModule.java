package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

/**
 * Shows the error page the subclass makes and goes where the user chooses.
 */
public abstract class AbstractErrorModule extends Module {

	protected abstract GenericErrorPage createErrorPage();

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(createErrorPage());
		return container.waitForModule();
	}
}

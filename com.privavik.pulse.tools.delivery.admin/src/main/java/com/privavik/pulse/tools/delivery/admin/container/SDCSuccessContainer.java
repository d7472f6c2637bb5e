/*
 * Action container for the SDC success context whose shell title is set to a fixed text after the
 * base class has prepared the container.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessContext;

import org.eclipse.swt.widgets.Shell;

@ContextConsumer(ISDCSuccessContext.class)
public class SDCSuccessContainer extends AdminConsoleActionContainer {

	public SDCSuccessContainer(Shell shell) {
		super(shell);
	}

	@Override
	public void prepareContainer(IScopedContextProvider contextProvider) {
		super.prepareContainer(contextProvider);
		shell.setText("Succeed with SDC Program");
	}

	/**
	 * Sets the same fixed text again, restoring it if the title was changed after preparation.
	 */
	public void updateTitle() {	
		shell.setText("Succeed with SDC Program");
	}
}

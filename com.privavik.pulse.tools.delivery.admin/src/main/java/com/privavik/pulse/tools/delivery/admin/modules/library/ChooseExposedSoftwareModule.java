/*
 * Shows the exposed-software page in the GUI container and waits until the user leaves it. If the
 * page reports a forward move, the module runs its common processors before passing the result
 * back to the sequence. The annotations declare the container, contexts and configuration key sets
 * it reads, and the library-version import context that the page fills in.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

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
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;


import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * @see ChooseExposedSoftwarePage
 */
@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer( { IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class })
@ContextProvider({ LibraryVersionImportContext.class })
@ConfigurationConsumer({ChooseExposedSoftwareKeys.class, AdminConsoleKeys.class})
public class ChooseExposedSoftwareModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(
				IGUIContainer.class);
		// A new page is built on each run, so its widgets are rebuilt whenever this step is
		// entered.
		container.showPage(new ChooseExposedSoftwarePage());
		SequenceResult result = container.waitForModule();
		// A null result, or any type other than NEXT, skips the processors and is returned
		// unchanged.
		if(result != null && result.getType() == SequenceResult.SequenceResultType.NEXT) {
		    // run the common processors once the page has been confirmed
    		for( Processor p : getCommonProcessors() ) {
    			// Each processor gets its own NullProgressMonitor, which reports no progress and
    			// never asks for cancellation.
    			p.run(new NullProgressMonitor());
    		}
		}		
		return result;
	}
}

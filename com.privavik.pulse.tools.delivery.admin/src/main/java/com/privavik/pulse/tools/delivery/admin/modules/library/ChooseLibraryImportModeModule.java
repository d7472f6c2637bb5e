/*
 * Shows the library import-mode page in the GUI container, waits until the user leaves it, and
 * returns the page's result to the sequence. The ModuleOn annotation lists the required names
 * updatesite, binarycontent and jetbrains. The other annotations declare the container, contexts
 * and key sets the module reads, and the library-version import context it provides.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

/**
 * @see ChooseLibraryImportModePage
 */
@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer( { IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class })
@ConfigurationConsumer({ChooseLibraryImportModeKeys.class, AdminConsoleKeys.class})
@ContextProvider({ LibraryVersionImportContext.class })
@ModuleOn(required={"updatesite", "binarycontent", "jetbrains"})
public class ChooseLibraryImportModeModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(
				IGUIContainer.class);
		// A new page is built on each run, so its widgets are rebuilt whenever this step is
		// entered.
		container.showPage(new ChooseLibraryImportModePage());
		SequenceResult result = container.waitForModule();
		// No processors run after this page; waitForModule's result is returned as it is, whatever
		// its type.
		return result;
	}
}

/*
 * Shows the library import error page in the GUI container and hands back whatever result the
 * container produces when the user leaves that page. Its annotations declare the contexts and key
 * sets the page draws on, including the generic error keys and the library import error title and
 * message keys. They also mark the module as closable without a cancel.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

@CloseWithoutCancel
@ContainerConsumer({ IGUIContainer.class })
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class, IUnexpectedErrorContext.class })
@ContextProvider(LibraryVersionImportContext.class)
@ConfigurationConsumer( { ChooseExposedSoftwareKeys.class, LibraryImpotErrorKeys.class, GenericErrorKeys.class } )
public class LibraryImportErrorModule extends Module {

	public SequenceResult run( RunDirection direction ) {
		IGUIContainer container = getContextProvider().getContainer( IGUIContainer.class );
		container.showPage( new LibraryImportErrorPage() );
		// Blocks until the page finishes; the returned result decides where the sequence goes
		// next.
		return container.waitForModule();
	}
	
}

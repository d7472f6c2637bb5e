/*
 * Non-visual module that routes the sequence by the import mode stored in
 * LibraryVersionImportContext, jumping to the step named updatesite, binary or jetbrains. The
 * ModuleOn annotation lists binary and updatesite as required steps. Any other mode falls through
 * to the next step.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

@ContainerConsumer(IGUIContainer.class)
@ModuleOn( required = { "binary", "updatesite" } )
@ContextProvider(LibraryVersionImportContext.class)
public class DetermineLibraryModeModule extends Module {

	// Behaves the same in either direction; the direction argument is not read.
	public SequenceResult run( RunDirection direction ) {
		LibraryVersionImportContext context = getContextProvider().getContext( LibraryVersionImportContext.class );
		switch( context.getImportMode() ) {
		case UPDATESITE:
			return createJumpResult( "updatesite" );
		case BINARY:
			return createJumpResult( "binary" );
		case JETBRAINS:
			return createJumpResult( "jetbrains" );
		}
		return SequenceResult.createNext();
	}
	
}

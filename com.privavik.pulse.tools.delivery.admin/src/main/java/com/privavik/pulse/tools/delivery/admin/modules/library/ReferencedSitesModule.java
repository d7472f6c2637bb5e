/*
 * Module that lets the user choose which referenced sites to link to an imported feature. run
 * shows a ReferencedSitesPage in the GUI container, then reads the available referenced sites from
 * LibraryVersionImportContext. When there are none it does not wait for the user and keeps moving
 * in the direction the sequence was already going; otherwise it waits for the page's result.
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
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

/**
 * ReferencedSites module implementation
 *
 */
@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({
	IConfigurationContext.class,
	IImagesContext.class,
	IShellBrandingContext.class
})
@ContextProvider(LibraryVersionImportContext.class)
@ConfigurationConsumer({ReferencedSitesKeys.class, AdminConsoleKeys.class})
public class ReferencedSitesModule extends Module {
	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container=getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new ReferencedSitesPage());
		LibraryVersionImportContext importContext = getContextProvider().getContext(LibraryVersionImportContext.class);
		// Null and empty are treated alike: for example, arriving here going backward with no
		// available sites returns createBack, so the user passes over the page instead of stopping
		// on it.
		if(importContext.getAvailableReferencedSites()==null || importContext.getAvailableReferencedSites().isEmpty()){
			if(RunDirection.FORWARD.equals(direction)){
				return SequenceResult.createNext();
			}
			return SequenceResult.createBack();
		}
		
		return container.waitForModule();
	}
}

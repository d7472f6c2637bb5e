/*
 * Builds a JetBrains-mode third-party library version from the import context and schedules
 * ThirdPartyLibraryPackageJetbrainsAndUploadJob for it. run keeps the context's ID, or generates
 * one when it is null or empty. It copies the title and version and exposes one installable unit
 * whose ID is "jetbrains.thirdparty.plugin." followed by that ID. If the temporary target location
 * cannot be created, an error status is recorded on the import context, and the sequence still
 * advances.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersionMode;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.tools.delivery.admin.contexts.IMissingDescriptorsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import java.io.File;
import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@ContextProvider({ LibraryVersionImportContext.class, IMissingDescriptorsContext.class })
@ContextConsumer({ IOriginalNetworkSettingsContext.class, ISimpleNetworkSettingsContext.class })
public class StartJetbrainsContentsVersionImportProcessor extends Processor {
	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		LibraryVersionImportContext context = getContextProvider()
				.getContext(LibraryVersionImportContext.class);

		String libraryVersionID = context.getID();
		// A null or empty ID is replaced by a generated one, and any other value is reused exactly
		// as given.
		if (libraryVersionID == null || libraryVersionID.length() == 0) {
			libraryVersionID = GenerateID.generateThirdPartyLibraryID();
		}

		// created imported library information and pass it to the background job

		ThirdPartyLibraryVersion toImport = new ThirdPartyLibraryVersion();
		toImport.setId(libraryVersionID);
		toImport.setTitle(context.getTitle());
		toImport.setVersion(context.getVersion());

		// StartJetbrainsLibraryImport sets this same mode and schedules the same job type, but it
		// uses a different unit-ID prefix.
		toImport.setMode(ThirdPartyLibraryVersionMode.JETBRAINS);

		// exposed installable unit id is derived from the library version id
		String installableUnitId = "jetbrains.thirdparty.plugin." + libraryVersionID; //$NON-NLS-1$

		// With the ID "lib42", the unit ID is "jetbrains.thirdparty.plugin.lib42". The exposed
		// unit and the job both receive that string.
		ExposedIU exposedIU = new ExposedIU();
		exposedIU.setTitle(context.getTitle());
		exposedIU.setInstallableUnitId(installableUnitId);
		
		// A TreeSet with no comparator relies on ExposedIU's natural ordering, and here it holds a
		// single entry.
		SortedSet<ExposedIU> exposedSet = new TreeSet<ExposedIU>();
		exposedSet.add(exposedIU);
		toImport.setExposed(exposedSet);
		
		try {
			// The job is only constructed once this call has succeeded, so an IOException here
			// means nothing is scheduled.
			File targetDir = DeliveryDataService.getInstance().createTempFile("library-import-", "", true); //$NON-NLS-1$ //$NON-NLS-2$

			new ThirdPartyLibraryPackageJetbrainsAndUploadJob(toImport,
					installableUnitId, targetDir, context,
					getContextProvider()
							.getContext(IMissingDescriptorsContext.class))
							.schedule();
		} catch (IOException e) {
			// The error is recorded rather than thrown, so the next-step result below is returned
			// on both paths.
			context.setResult(new Status(
					IStatus.ERROR,
					"com.privavik.pulse.tools.delivery.admin", //$NON-NLS-1$
					"An error occured importing a library version",
					e));
		}
		return SequenceResult.createNext();
	}

}

/*
 * Builds a binary-content third-party library version from the import context and schedules a
 * packaging-and-upload job for it. run reads LibraryVersionImportContext and keeps its ID, or
 * generates a new one when it is absent. It copies the title and version, sets the BINARYCONTENT
 * mode, and exposes one installable unit whose ID is "binary.contents." followed by the library
 * version ID. The job receives that version, the unit ID, a temporary target location, the import
 * context and the missing-descriptors context.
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
public class StartBinaryContentsVersionImportProcessor extends Processor {
	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		LibraryVersionImportContext context = getContextProvider()
				.getContext(LibraryVersionImportContext.class);

		String libraryVersionID = context.getID();
		// A null or empty ID is replaced by a generated one, and any other value is reused exactly
		// as given; for example, "" leads to generation, while "lib42" stays "lib42".
		if (libraryVersionID == null || libraryVersionID.length() == 0) {
			libraryVersionID = GenerateID.generateThirdPartyLibraryID();
		}

		// created imported library information and pass it to the background job

		ThirdPartyLibraryVersion toImport = new ThirdPartyLibraryVersion();
		toImport.setId(libraryVersionID);
		toImport.setTitle(context.getTitle());
		toImport.setVersion(context.getVersion());

		// The mode is fixed for this processor, while the JetBrains processors in this package set
		// JETBRAINS instead.
		toImport.setMode(ThirdPartyLibraryVersionMode.BINARYCONTENT);

		// exposed installable unit id is derived from the library version id
		String installableUnitId = "binary.contents." + libraryVersionID; //$NON-NLS-1$

		// With the ID "lib42", the unit ID is "binary.contents.lib42", and the job is also given
		// that same string as a separate argument.
		ExposedIU exposedIU = new ExposedIU();
		exposedIU.setTitle(context.getTitle());
		exposedIU.setInstallableUnitId(installableUnitId);
		
		// A TreeSet with no comparator orders its entries by ExposedIU's natural ordering, and
		// here it holds exactly one entry.
		SortedSet<ExposedIU> exposedSet = new TreeSet<ExposedIU>();
		exposedSet.add(exposedIU);
		toImport.setExposed(exposedSet);
		
		try {
			// If createTempFile throws, no job is built or scheduled, and control moves to the
			// catch below.
			File targetDir = DeliveryDataService.getInstance().createTempFile("library-import-", "", true); //$NON-NLS-1$ //$NON-NLS-2$

			new ThirdPartyLibaryPackageBinaryAndUploadJob(toImport,
					installableUnitId, targetDir, context,
					getContextProvider()
							.getContext(IMissingDescriptorsContext.class))
							.schedule();
		} catch (IOException e) {
			// The failure is stored as the context's result instead of being rethrown, so the
			// return below is reached on both paths.
			context.setResult(new Status(
					IStatus.ERROR,
					"com.privavik.pulse.tools.delivery.admin", //$NON-NLS-1$
					"An error occured importing a library version",
					e));
		}
		return SequenceResult.createNext();
	}

}

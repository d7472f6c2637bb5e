/*
 * Import step that checks that the new software site still offers every exposed IU of the previous
 * library version, and if it does, copies the site's offered versions onto those exposed IUs. The
 * result of the check is stored in the import context before either outcome. A failed check throws
 * a dedicated exception, which describeError turns into the simple error description of the error
 * context, while it returns false for any other error.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.client.delivery.admin.ExposedIUVersion;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

@ContextProvider(LibraryVersionImportContext.class)
public class VerifyExposedSoftwareProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext context) {
			// Only this step's own exception is recognized; its fixed message becomes the simple
			// description shown for the error.
			if(status.getException() instanceof VerifyExposedSoftwareException){
				context.setSimpleErrorDescription(status.getException().getMessage());
				return true;
			} else {
				return false;
			}
	}
	
	/**
	 * Carries a fixed message; in the code shown it is thrown only by runWithErrorHandling and
	 * recognized only by describeError.
	 */
	private class VerifyExposedSoftwareException extends Exception {
		
		private static final long serialVersionUID = 7048507320393351118L;

		@Override
		public String getMessage() {
			return "The specified software site does not contain all the software that the previous third party library contains, please verify the update site in order to import a new version of this software.";
		}
		
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// Two ticks: one after both sets are read and one after the versions have been copied.
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		LibraryVersionImportContext context = getContextProvider().getContext(LibraryVersionImportContext.class);
	
		SortedSet<ExposedIU> softwareFromSite = context.getAvailableSoftware();
		SortedSet<ExposedIU> exposedSoftware = context.getExposedSoftware();
		progress.worked(1);
		
		// An empty exposed set always passes; the flag is stored before the branch, so it is
		// already false in the context when the exception is thrown.
		boolean allExposedSoftwarePresent = softwareFromSite.containsAll(exposedSoftware);
		context.setAllExposedSoftwarePresent(allExposedSoftwarePresent);
		if(allExposedSoftwarePresent){
			// Matching is by installable unit id only, so when several site entries share an id,
			// each overwrites the versions in turn and the last one in iteration order wins.
			for(ExposedIU exposedIU : exposedSoftware){
				for(ExposedIU siteIU: softwareFromSite){
					if(exposedIU.getInstallableUnitId().equals(siteIU.getInstallableUnitId())){
						// take over the versions offered by the site for this exposed IU
						exposedIU.getDecorator(ExposedIUVersion.class, null).setVersions(siteIU.getDecorator(ExposedIUVersion.class, null).getVersions());
					}
				}
			}
			progress.worked(1);
			return SequenceResult.createNext();
		} else {
			// describeError picks this exception up and reports its fixed message.
			throw new VerifyExposedSoftwareException();
		}
	}

}

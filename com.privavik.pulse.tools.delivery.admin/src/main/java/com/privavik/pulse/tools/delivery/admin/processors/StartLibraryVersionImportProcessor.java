/*
 * Starts importing a third-party library version through a background Eclipse Job that mirrors it
 * into a temporary location and then uploads it. run fills a ThirdPartyLibraryVersion from the
 * import context, including sites, exposed software, dependencies and the import-all flag. It
 * saves proxy settings when network settings are present and schedules
 * ThirdPartyLibaryMirrorAndUploadJob. The job is an inner class that uses the processor's context
 * provider. It copies network settings, mirrors, resets the settings, uploads, and always deletes
 * the temporary location. Any failure is logged and shown in an error dialog on the UI thread, not
 * returned as the job's status.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.admin.LibraryServices;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeDeliveryRuntimePlugins;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.tools.delivery.admin.contexts.IMissingDescriptorsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

@ContextProvider({ LibraryVersionImportContext.class, IMissingDescriptorsContext.class })
@ContextConsumer({ IOriginalNetworkSettingsContext.class, ISimpleNetworkSettingsContext.class })
public class StartLibraryVersionImportProcessor extends Processor {

	// When true, the job skips mirroring and treats that step as OK, but it still uploads from and
	// deletes the target location.
	private static boolean DEBUG_HAS_DOWNLOAD = false;
	
	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		LibraryVersionImportContext context = getContextProvider()
				.getContext(LibraryVersionImportContext.class);

		String libraryVersionID = context.getID();
		// A null or empty ID is replaced by a generated one, and any other value is reused
		// unchanged.
		if (libraryVersionID == null || libraryVersionID.length() == 0) {
			libraryVersionID = GenerateID.generateThirdPartyLibraryID();
		}

		// created imported library information and pass it to the background job

		ThirdPartyLibraryVersion toImport = new ThirdPartyLibraryVersion();
		toImport.setId(libraryVersionID);
		toImport.setTitle(context.getTitle());
		toImport.setVersion(context.getVersion());
		toImport.setImportedFrom(context.getSourceSites());
		toImport.setExposed(context.getExposedSoftware());
		toImport.setPackDependencies(context.getSoftwarePackDependencies());
		toImport.setThirdPartyDependencies(context.getThirdPartyLibraryDependencies());
		toImport.setImportAll(context.isImportAll());
		toImport.setReferencedSites(context.getReferencedSites());
		
		AbstractConnectionSettings settings = context.getNetworkSettings();
		// Only a non-null settings object marks the version as imported through a proxy and stores
		// those settings as successful. With null, neither step happens.
		if (settings != null) {
			toImport.setProxyUsedForImport(true);
			NetworkSettingsServices.getInstance().saveSuccessfulInternetProxySettings(settings); 
		}

		// initialize and start background job

		try {
			File targetDir = DeliveryDataService.getInstance().createTempFile("library-import-", "", true); //$NON-NLS-1$ //$NON-NLS-2$

			// The job holds references to these objects and runs after run has already returned
			// the next-step result below.
			new ThirdPartyLibaryMirrorAndUploadJob(toImport, targetDir, context,
					getContextProvider().getContext(IMissingDescriptorsContext.class))
					.schedule();
		} catch (IOException e) {
			// Failure to create the temporary location is recorded on the context, and no job is
			// scheduled.
			context.setResult(new Status(
					IStatus.ERROR,
					"com.privavik.pulse.tools.delivery.admin", //$NON-NLS-1$
					"An error occured importing a library version",
					e));
		}
		return SequenceResult.createNext();
	}

	// Being a non-static inner class, the job calls the enclosing processor's getContextProvider
	// while it runs.
	public class ThirdPartyLibaryMirrorAndUploadJob extends Job {

		private final ThirdPartyLibraryVersion toImport;
		private final File targetDir;
		private final LibraryVersionImportContext context;
		private IMissingDescriptorsContext missingDescriptors;

		public ThirdPartyLibaryMirrorAndUploadJob(ThirdPartyLibraryVersion toImport, File targetDir,
				LibraryVersionImportContext context, IMissingDescriptorsContext missingDescriptors) {
			super("Importing " + toImport.getTitle());
			this.toImport = toImport;
			this.targetDir = targetDir;
			this.context = context;
			this.missingDescriptors = missingDescriptors;
		}

		protected IStatus run(IProgressMonitor monitor) {
			// Progress goes to a monitor from the dashboard instead of the Job's own monitor
			// parameter.
			ITransProgressMonitor progress = context.getDashboard().getProgressProvider().newProgressMonitor();
			SubMonitor submonitor = SubMonitor.convert(progress,
					"Importing " + toImport.getTitle(), 100);
			// The 100 units split as 1 here, 45 for mirroring, 50 for uploading and 4 for
			// deletion, for 1+45+50+4 = 100.
			submonitor.worked(1);

			try {
				try {
					try {
						// Network settings are copied only around mirroring, and the finally block
						// below resets them even when mirroring throws.
						NetworkSettingsServices.getInstance().copyNetworkSettings(getContextProvider());
						IStatus status;
						if( !DEBUG_HAS_DOWNLOAD ) {
							ServerRuntimeDeliveryRuntimePlugins plugins = AdminConsoleRoot.getRoot().getServerRuntime().getDeliveryRuntimePlugins();	
							status = LibraryServices.getInstance().mirrorLibraryVersion(
									toImport, 
									getContextProvider().
										getContext(IMissingDescriptorsContext.class).getMissingArtifactDescriptors(),
									targetDir, null, plugins.getPluginsToExclude(), plugins.getPluginsToLoosen(), submonitor.newChild(45));
						} else
							status = Status.OK_STATUS;
						// An ERROR-severity status is turned into a CoreException so that it
						// reaches the shared catch below, and the upload is skipped.
						if (status.matches(IStatus.ERROR))
							throw new CoreException(status);
					} finally {
						NetworkSettingsServices.getInstance().resetConnectionSettings(getContextProvider());
					}

					// The upload runs only after mirroring has succeeded and the connection
					// settings have been reset.
					IStatus status = LibraryServices.getInstance().uploadLibraryVersion(toImport,
							missingDescriptors.getMissingArtifactDescriptors(), targetDir, submonitor.newChild(50));
					if (status.matches(IStatus.ERROR))
						throw new CoreException(status);
				} finally {
					// The target location is deleted whether the mirror or upload succeeded or
					// failed.
					PlatformServices.getInstance().deleteAll(targetDir, submonitor.newChild(4));
				}
			} catch (final Exception e) {
				DeliveryLog.io().log(Level.SEVERE,
						"Could not import " + toImport.getTitle() + " [" + toImport.getId() + "]", e); //$NON-NLS-2$ //$NON-NLS-3$
				// The dialog is posted to the display thread with asyncExec because the job runs
				// outside that thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						IAdminDashboard dashboard = context.getDashboard();
						TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard),
								null, "Import Error",
								"Could not import " + toImport.getTitle()
										+ "\nPlease see the error log for more details.");
					}
				});
			} finally {
				// Marking the remaining work as zero closes the sub-monitor even when an early
				// failure skipped some children, and then the dashboard monitor is finished.
				submonitor.setWorkRemaining(0);
				submonitor.done();
				progress.done();
			}
			// OK is returned even after a failure, which is reported only through the log and the
			// dialog above.
			return Status.OK_STATUS;
		}

	}
}

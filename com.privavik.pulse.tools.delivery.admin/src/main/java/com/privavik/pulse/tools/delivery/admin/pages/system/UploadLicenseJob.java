/*
 * Uploads one license file to the delivery server as a background system job. run first scans the
 * licenses held by AdminConsoleRoot for a server enablement marked as evaluation. It then sends an
 * AddLicenseRequest whose stream provider opens the file only when asked, flagged as a trial if
 * such an enablement was found. A failed response or any exception becomes a message from the
 * dashboard configuration, which is logged through DeliveryErrorService and shown on the UI
 * thread. The caller's progress monitor is closed in a finally block once the upload starts.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseResponse;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job to upload a license file
 */
public class UploadLicenseJob extends Job {
    private final File file;
    private final IAdminDashboard dashboard;
    /**
     * The group supplies the Display used to post error dialogs back to the UI thread, since a
     * Job's run executes on a worker thread.
     */
    private final TransGroup group;
    /**
     * Progress is reported to this caller-supplied monitor; run ignores the job's own
     * progressMonitor.
     */
    private final ITransProgressMonitor monitor;
    
    public UploadLicenseJob(File licenseFile, IAdminDashboard dashboard, TransGroup group, ITransProgressMonitor monitor) {
        super("Upload license");
        // System jobs are kept out of the standard progress views, so progress shows only through
        // the supplied monitor.
        setSystem(true);
        this.file = licenseFile;
        this.dashboard = dashboard;
        this.group = group;
        this.monitor = monitor;
    }
    
    @Override
    public IStatus run(IProgressMonitor progressMonitor) {
        // Remember if server is evaluation so we can upload as evaluation
        boolean isServerTrial = false;
        // The raw double cast treats each element as a License without a compile-time check. Any
        // evaluation server enablement on any license sets the flag, and the loop does not stop
        // early.
        for (License license : (SortedSet<License>) (SortedSet) AdminConsoleRoot.getRoot().getLicenses()) {
            if (license.getEnablements() != null) {
                for (Object enablement : license.getEnablements()) {
                    if (enablement instanceof LicenseServerEnablement) {
                        if (((LicenseServerEnablement) enablement).isEvaluation()) {
                            isServerTrial = true;
                        }
                    }
                }
            }
        }
        
        // UNKNOWN total work gives an indeterminate progress indicator; the file name is the first
        // format argument of the configured message.
        monitor.beginTask(MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_PROGRESS_MESSAGE), file.getName()), IProgressMonitor.UNKNOWN);
        try {
            AddLicenseRequest addLicenseRequest = new AddLicenseRequest();
            addLicenseRequest.setStreamProvider(new LicenseStreamProvider(file));
            addLicenseRequest.setTrial(isServerTrial);
            
            // The reply is cast back to AddLicenseResponse before its success flag and status code
            // are read.
            AddLicenseResponse response = (AddLicenseResponse) DeliveryWebServiceClient.getInstance().invoke((DeliveryWebServiceRequest) addLicenseRequest);
            if (!response.isSuccess()) {
                // Pick the message matching the error code
                String message = null;
                // Codes 2 to 7 each map to a specific message, and every other code gets the
                // generic message with the full path. Example: code 4 formats with the response's
                // expiry date instead of the file name, and code 2 adds the server URL the
                // response expected.
                switch(response.getStatus().getCode()) {
                case 3:
                    message = MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_INVALID_LICENSE_MESSAGE), file.getName());
                    break;
                case 4:
                    message = MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_NO_VALID_LICENSES), response.getExpiredOn());
                    break;
                case 5:
                    message = MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_CORRUPT_LICENSES), file.getName());
                    break;
                case 6:
                    message = MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_NO_SERVER_LICENSE), file.getName());
                    break;
                case 2:
                    message = MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_MISMATCHED_SERVER_URL_MESSAGE), file.getName(), response.getExpectedURL());
                    break;
                case 7:
                    message = MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_COPY_TO_SERVER), file.getName());
                    break;
                default:
                    message = MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_UNABLE_TO_UPLOAD_MESSAGE), file.getAbsolutePath());
                    break;
                }

                // Log the event
                DeliveryErrorService.getDefault().handle(
                        IStatus.ERROR,
                        -1, message, 
                        response.getStatus().getException(),
                        DeliveryErrorService.ErrorKind.IO);
                
                // Log error to UI
                String title = dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_UNABLE_TO_UPLOAD_TITLE);
                // asyncExec queues the error dialog on the UI thread without blocking the job.
                group.getDisplay().asyncExec(new OpenTransErrorRunnable(dashboard, group, title, message));
            }
        } catch (Exception e2) {
            // Exceptions from building the request, invoking the service or reading the response
            // all fall back to the generic message and title, with the exception attached to the
            // log entry.
            String message = MessageFormat.format(dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_UNABLE_TO_UPLOAD_MESSAGE), file.getAbsolutePath());
            DeliveryErrorService.getDefault().handle(
                    IStatus.ERROR,
                    -1, message, 
                    e2, 
                    DeliveryErrorService.ErrorKind.IO);
            String title = dashboard.getConfiguration().get(AdministrationKeys.LICENSE_ADD_ERROR_UNABLE_TO_UPLOAD_TITLE);
            group.getDisplay().asyncExec(new OpenTransErrorRunnable(dashboard, group, title, message));
        } finally {
            monitor.done();
        }

        // OK is returned after a failure too; failures are reported only through the log and the
        // dialog above.
        return Status.OK_STATUS;
    }

    /**
     * Exposes the license file as one stream named after the file, opened from disk only when the
     * request asks for it.
     */
    private class LicenseStreamProvider implements IBinaryStreamProvider {
        
        private final File licensePack;
        
        public LicenseStreamProvider(File licensePackFile) {
            this.licensePack = licensePackFile;
        }
        
        @Override
        public Set<String> getStreamNames() {
            Set<String> result = new TreeSet<String>();
            result.add(licensePack.getName());
            return result;
        }
        
        @Override
        public InputStream getStreamByName(String name) throws IOException {
            if(name.equals(licensePack.getName())) {
                // A new buffered stream is opened on each call; closing it is left to the caller.
                return new BufferedInputStream(new FileInputStream(licensePack));
            } else {
                // Any name other than the file's own raises an IOException that includes the
                // requested name.
                throw new IOException("No stream with name [" + name + "] found");
            }
        }
    }
}

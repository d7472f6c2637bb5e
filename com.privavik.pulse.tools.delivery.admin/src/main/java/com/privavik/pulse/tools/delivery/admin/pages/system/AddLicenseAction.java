/*
 * Action that adds a license. It first checks server connectivity, then lets the user pick a file,
 * with .licensepack as the first filter. A readable regular file is handed to an UploadLicenseJob
 * with a new progress monitor, and the job is scheduled. Any other path logs a warning and shows a
 * warning dialog whose configured text has the chosen path filled in. The icon and hover text come
 * from the dashboard's images and configuration.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.FileDialog;

public class AddLicenseAction implements ITransAction {

    private IAdminDashboard dashboard;

    private TransGroup group;

    public AddLicenseAction(IAdminDashboard dashboard, TransGroup group) {
        this.dashboard = dashboard;
        this.group = group;
    }

    public Image getImage() {
        return dashboard.getImages().get( AdminConsoleKeys.COMMON_ADD_16 );
    }

    @Override
    public String getText() {
        return dashboard.getConfiguration().get( AdministrationKeys.LICENSE_ACTION_ADD_HOVER_HELP );
    }

    @Override
    public boolean isEnabled() {
        // Always enabled; connectivity is checked only when run is called.
        return true;
    }

    @Override
    public void run( int selection, int doubleclick ) {
        
        if ( !dashboard.validateServerConnectivity( group.getShell(), "Add License" ) ) {
            return;
        }
        
        FileDialog fd = new FileDialog( group.getShell(), SWT.OPEN );
        fd.setFilterNames( new String[] { "SDC License", "All files" } );
        fd.setFilterExtensions( new String[] { "*.licensepack", "*" } );
        // open returns null when the user cancels, which ends the action with no message.
        String selectedFileName = fd.open();

        if ( selectedFileName == null ) {
            return;
        }

        File selectedFile = new File( selectedFileName );

        // A directory, an unreadable file or a path that does not exist fails this test and falls
        // through to the warning below.
        if ( selectedFile.isFile() && selectedFile.canRead() ) {
            // File is OK and can be read. Scheduling upload job.
            ITransProgressMonitor monitor = dashboard.getProgressProvider().newProgressMonitor();
            // The upload runs in the job; run returns right after scheduling it, without waiting
            // for the result.
            new UploadLicenseJob( selectedFile, dashboard, group, monitor ).schedule();
            return;

        }
        
        // The log entry omits the path. The configured message is used as a MessageFormat pattern,
        // and {0} in it becomes the selected path.
        DeliveryLog.io().log( Level.WARNING, "Unable to read the selected file" );

        // If we got here, it means there was some problem reading the selected
        // file. Show appropriate error message.       
        String dialogMessage = MessageFormat.format(       
                dashboard.getConfiguration().get( AdministrationKeys.LICENSE_ADD_ERROR_UNABLE_TO_READ_FILE_MESSAGE ),
                selectedFileName);   
        
        TransDialogBrandingProvider branding = new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
        
        TransMessageDialog.openWarning( branding,
                group.getShell(),
                dashboard.getConfiguration().get( AdministrationKeys.LICENSE_ADD_ERROR_UNABLE_TO_READ_FILE_TITLE ),
                dialogMessage );
    }

}

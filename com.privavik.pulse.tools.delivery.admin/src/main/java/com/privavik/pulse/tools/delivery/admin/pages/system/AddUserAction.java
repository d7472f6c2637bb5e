/*
 * Lets an administrator add a user from the admin console: run checks that the server is
 * reachable, opens AddOrModifyUserDialog and, on OK, hands the entered values to create. create
 * appends a fixed suffix to the password, hashes its UTF-8 bytes to hex with
 * BinarySignatureService, and schedules a CreateUserJob so the web-service call runs off the UI
 * thread. The job posts any failure back to the display thread through one of two Runnables, which
 * open a warning or an error popup. On success it asks the UsersSection to search for the new
 * user's name.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService.ErrorKind;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.IUserAdditionAction;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.users.UsersSection;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;

/**
 * Serves both as a UI action through ITransAction and as the user-addition hook through
 * IUserAdditionAction. The dashboard supplies images, branding, configuration text and the
 * connectivity check, and the group supplies the shell and display.
 */
public class AddUserAction implements ITransAction, IUserAdditionAction {

    private IAdminDashboard dashboard;
    private TransGroup group;
    private final UsersSection usersSection;

    public AddUserAction( IAdminDashboard dashboard, TransGroup group, UsersSection usersSection ) {
        this.dashboard = dashboard;
        this.group = group;
        this.usersSection = usersSection;
    }

    /**
     * Looks the icon up in the dashboard's image registry by the shared COMMON_ADD_16 key.
     */
    public Image getImage() {
    	return dashboard.getImages().get( AdminConsoleKeys.COMMON_ADD_16 );
    }

    public String getText() {
        return "Add User...";
    }
    
    /**
     * Always enabled; an unreachable server is caught when run is invoked instead.
     */
    public boolean isEnabled() {
    	return true;
    }

    /**
     * The two int arguments are not read.
     */
    public void run( int arg0, int arg1 ) {
        // Returns before any dialog opens when the dashboard reports the server unreachable,
        // passing "Add User" as the title for its message.
        if ( !dashboard.validateServerConnectivity( group.getShell(), "Add User" ) ) {
            return;
        }
        
        AddOrModifyUserDialog dialog = new AddOrModifyUserDialog( "adduserdialog",
                new TransDialogBrandingProvider( dashboard.getBranding(), dashboard ), dashboard, group.getShell() );
        if ( dialog.open() == Window.OK ) {
            // Cancelling the dialog skips both creation and the users refresh.
            create( dialog.getID(), dialog.getName(), dialog.getPassword(), dialog.isAdmin() );
            usersSection.populate();
        }
    }
    
    private void create( String id, String name, String password, boolean admin ) {
        // A second connectivity check covers the time the dialog was open.
        if ( !dashboard.validateServerConnectivity( group.getShell(), "Unable to Create Administrator" ) ) {
            return;
        }
        
        
        // The password with this fixed suffix appended, not the plain password, is what gets
        // hashed and sent; a different suffix gives a different digest for the same password.
        String encodedPassword = password + "one1nst4ll";
        
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is reached
            // only in theory; if it is, the user sees a configured error and no job is scheduled.
            encodedPassword = BinarySignatureService.calculateHexedMD5(encodedPassword.getBytes( "UTF-8" ));
        } catch ( UnsupportedEncodingException e ) {
            // this really should not happen
            TransDialogBrandingProvider tdbp = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
            DeliveryLog.admin().log( Level.WARNING, "Could not encode password", e );
            
            String title = dashboard.getConfiguration().get( SystemKeys.CREATE_ADMIN_ERROR_TITLE );
            String popupClose = dashboard.getConfiguration().get( SystemKeys.CREATE_ADMIN_ERROR_CLOSE );
            TransNotificationPopup.openError( tdbp, group.getShell(), title, dashboard.getConfiguration().get( SystemKeys.ERROR_ENCODE ), 
                    popupClose );
            // Returning here means no request is ever built from a value that was not hashed.
            return;
        }
        
        CreateUserJob job = new CreateUserJob( id, name, encodedPassword, admin );
        // The job runs on an Eclipse worker thread, so the blocking web-service call does not
        // freeze the UI.
        job.schedule();
    }
    
    /**
     * Runs on the display thread after the job caught an exception; the message text is built in
     * the job so the same words also go to the error service.
     */
    private final class CreateUserExceptionRunnable implements Runnable {
        private final String errorMessage;

        private CreateUserExceptionRunnable(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void run() {
            TransDialogBrandingProvider tdbp = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
            String title = dashboard.getConfiguration().get( SystemKeys.CREATE_ADMIN_ERROR_TITLE );
            String popupClose = dashboard.getConfiguration().get( SystemKeys.CREATE_ADMIN_ERROR_CLOSE );
            TransNotificationPopup.openError( tdbp, group.getShell(), title, errorMessage, popupClose );
        }
    }

    /**
     * Runs on the display thread for a response the server marked unsuccessful: an IN_USE status
     * code gets a fixed warning dialog, and any other code shows the server's own status message
     * in the error popup.
     */
    private final class CreateUserErrorRunnable implements Runnable {
        private final CreateUserResponse response;
        private final TransDialogBrandingProvider branding;

        private CreateUserErrorRunnable( TransDialogBrandingProvider branding, CreateUserResponse response) {
            this.branding = branding;
            this.response = response;
        }

        public void run() {
            if ( response.getStatus().getCode() == CreateUserResponse.CreateAdminError.IN_USE.code() ) {
                TransMessageDialog.openWarning( branding,
                        group.getShell(), "ID Already Used", "The ID specified is already in use." );
            } else {
                String title = dashboard.getConfiguration().get( SystemKeys.CREATE_ADMIN_ERROR_TITLE );
                String popupClose = dashboard.getConfiguration().get( SystemKeys.CREATE_ADMIN_ERROR_CLOSE );
                TransNotificationPopup.openError( branding, group.getShell(), title, response.getStatus().getMessage(), popupClose );
            }
        }
    }

    /**
     * Holds the already-hashed password; all fields are final and set before scheduling, so the
     * worker thread sees them fully initialised.
     */
    private class CreateUserJob extends Job {
        private final String id;
        private final String name;
        private final String password;
        private final boolean admin;

        public CreateUserJob( String id, String name, String password, boolean admin ) {
            super("create user");                       
            this.id = id;
            this.name = name;
            this.password = password;
            this.admin = admin;
        }
        
        @Override
        protected IStatus run( IProgressMonitor monitor ) {
            try {
                CreateUserRequest createRequest = new CreateUserRequest( id, name, password, admin );
                CreateUserResponse createResponse = DeliveryWebServiceClient
                        .getInstance().invoke( createRequest );                                
                // A failed response is both passed to DeliveryErrorService and shown to the user;
                // success shows nothing but narrows the users section to the new name.
                if ( !createResponse.isSuccess() ) {
                    TransDialogBrandingProvider tdbp = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
                    DeliveryErrorService.getDefault().handle( createResponse.getStatus(), ErrorKind.ADMIN );
                    // SWT widgets may be touched only on the display thread, so the popup is
                    // posted with asyncExec, and only while the group still exists, since a
                    // disposed group cannot hand out its display.
                    if (!group.isDisposed()) {
                        group.getDisplay().asyncExec( new CreateUserErrorRunnable( tdbp, createResponse ) );
                    }
                } else {
                    // Runs on the worker thread and searches by the display name, not the ID.
                    usersSection.searchForUser( name );
                }
            } catch ( Exception e ) {
                // Any exception from building or sending the request lands here; the error service
                // gets the UNKNOWN code and the exception, and the user gets the same message
                // text.
                String errorMessage = "An error occured while creating " + id;
                DeliveryErrorService.getDefault()
                        .handle( 4, 
                                CreateUserResponse.CreateAdminError.UNKNOWN.code(), 
                                errorMessage, 
                                e, 
                                ErrorKind.ADMIN );                                
                if ( !group.isDisposed() )
                    group.getDisplay().asyncExec( new CreateUserExceptionRunnable(errorMessage) );
            }
            // OK is returned on every path, so the job framework never sees a failure; errors
            // reach the user only through the popups above.
            return Status.OK_STATUS;
        }
    }
}

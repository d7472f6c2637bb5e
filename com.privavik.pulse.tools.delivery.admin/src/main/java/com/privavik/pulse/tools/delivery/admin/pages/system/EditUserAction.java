/*
 * Table action that edits the selected user's name, password and system-admin flag.
 * selectionChanged keeps the first selected element as selectedUser when the access control allows
 * editing, and toggles the enabled state. run opens AddOrModifyUserDialog for that user, hashes a
 * non-blank password and schedules ModifyUserJob. The job sends an EditUserRequest through the web
 * service client off the UI thread, passes errors back to the display thread with asyncExec, and
 * tells UsersSection when the name changed. setAccessControl must be called before the first
 * selection event, because selectionChanged calls accessControl directly.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.IUserEditAction;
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
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;

public class EditUserAction implements ITransSelectionAwareAction, IUserEditAction {

    private IAdminDashboard dashboard; 
    private TransGroup group;
    /**
     * Starts disabled and changes only in selectionChanged; isEnabled reports this cached value.
     */
    private boolean enabled = false;
    /**
     * Shared with ModifyUserJob, which reads it again on a worker thread. Null means no editable
     * user is selected.
     */
    private ResolvedUser selectedUser;
    private ITransAccessControl accessControl;
    private final UsersSection usersSection;
    
    public EditUserAction(IAdminDashboard dashboard, TransGroup group, UsersSection usersSection) {
        this.dashboard = dashboard;
        this.group = group;
        this.usersSection = usersSection;
    }

    public Image getImage() {
        return dashboard.getImages().get(AdminConsoleKeys.COMMON_EDIT_16);
    }

    @Override
    public String getText() {
        return "Edit user settings";
    }

    public void setAccessControl(ITransAccessControl accessControl) {
        this.accessControl = accessControl;
    }
    
    @Override
    public final void selectionChanged(SelectionChangedEvent event) {
        // The previous state is kept so the group is redrawn only on a real transition, not on
        // every selection event.
        boolean wasEnabled = enabled;
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        boolean canOperate = selection.isEmpty() ? false : (selection.getFirstElement() instanceof ResolvedUser);
        // Whether the first selected element can be edited decides both the enabled state and
        // whether it is kept as selectedUser. This local value is copied into the field below only
        // when it differs.
        boolean enabled = accessControl.canEdit(selection.getFirstElement());
        if ( enabled ) {
            selectedUser = (ResolvedUser) selection.getFirstElement();
        } else {
            selectedUser = null;
        }
        if ( wasEnabled != enabled ) {
            this.enabled = enabled;
            group.redraw();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void run(int startRow, int length) {
        // Both connectivity checks and the selection check must pass, or run returns before any
        // dialog opens.
        if (!dashboard.validateServerConnectivity(group.getShell(), "Edit User")) {
            return;
        }
        if (selectedUser == null)
            return;
        if (!dashboard.validateServerConnectivity(group.getShell(), "Unable to edit user settings")) {
            return;
        }
        TransDialogBrandingProvider branding = new TransDialogBrandingProvider(this.dashboard.getBranding(), this.dashboard);
        
        AddOrModifyUserDialog dialog = new AddOrModifyUserDialog("edituserdialog", branding, dashboard, group.getShell(), selectedUser);//$NON-NLS-1$
        // Only OK proceeds; cancelling the dialog sends nothing to the server.
        if (dialog.open() == IDialogConstants.OK_ID) {
            boolean isAdmin = dialog.isAdmin();

            String name = dialog.getName();
            String password = dialog.getPassword();
            // A blank or whitespace-only password is sent as entered. Any other value is replaced
            // by the hex MD5 digest of its UTF-8 bytes, taken after a fixed suffix is appended.
            if ( password.trim().length() != 0 ) {
                String salt = password + "one1nst4ll";
                String hashed;
                try {
                    hashed = BinarySignatureService.calculateHexedMD5(salt.getBytes("UTF-8"));
                    password = hashed;
                } catch (UnsupportedEncodingException ex) {
                    DeliveryLog.admin().log(Level.WARNING, "Could not encode password", ex);
                    String caption = dashboard.getConfiguration().get(SystemKeys.CREATE_ADMIN_ERROR_TITLE);
                    String closeButtonCaption = dashboard.getConfiguration().get(SystemKeys.CREATE_ADMIN_ERROR_CLOSE);
                    TransNotificationPopup.openError(branding, group.getShell(), caption, dashboard.getConfiguration().get(SystemKeys.ERROR_ENCODE), closeButtonCaption);
                    return;
                }
            }
            
            // The server call runs as an Eclipse Job so the UI thread does not block while waiting
            // for the response.
            new ModifyUserJob(branding, name, password, isAdmin).schedule();
        }
    }

    /**
     * Posted to the display thread when the request throws. It shows a fixed title with the
     * message built in the job.
     */
    private final class ModifyUserExceptionRunnable implements Runnable {
        private final TransDialogBrandingProvider branding;
        private final String errorMessage;

        private ModifyUserExceptionRunnable(TransDialogBrandingProvider branding, String errorMessage) {
            this.branding = branding;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            TransNotificationPopup.openError(branding, group.getShell(), "Error Editing User Settings", errorMessage,
                    "Close");
        }
    }

    /**
     * Posted to the display thread when the server answers with a failure status.
     */
    private final class ModifyUserErrorRunnable implements Runnable {
        private final EditUserResponse response;
        private final TransDialogBrandingProvider branding;

        private ModifyUserErrorRunnable(EditUserResponse response, TransDialogBrandingProvider branding) {
            this.response = response;
            this.branding = branding;
        }

        @Override
        public void run() {
            // The LAST_ADMIN code gets a dedicated warning dialog. Any other code goes to
            // DeliveryErrorService as an ADMIN error, and the server's message is shown in a
            // popup.
            if ( response.getStatus().getCode() == EditUserResponse.EditUserError.LAST_ADMIN.code() ) {
                TransMessageDialog.openWarning(branding, group.getShell(), 
                    "Cannot Modify User", 
                    "You can not remove the system administrator role for this user; you " +
                    	"must have at least one system administrator.");
            } else {
                DeliveryErrorService.getDefault().handle(response.getStatus(), DeliveryErrorService.ErrorKind.ADMIN);
    
                TransNotificationPopup.openError(branding, group.getShell(), "Error Editing User Settings", response
                        .getStatus().getMessage(), "Close");
            }
        }
    }

    
    private class ModifyUserJob extends Job {

        private final TransDialogBrandingProvider branding;
        private final String name;
        private final String password;
        private final boolean systemAdmin;

        public ModifyUserJob(TransDialogBrandingProvider branding, String name, String password, boolean systemAdmin) {
            super("modify user"); 
            this.branding = branding;
            this.name = name;
            this.password = password;
            this.systemAdmin = systemAdmin;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Reads the action's selection when the job runs, not when it was scheduled. If the
            // selection was cleared in the meantime, the job ends without calling the server.
            ResolvedUser selectedUser = EditUserAction.this.selectedUser;
            if (selectedUser == null) {
                return Status.OK_STATUS;
            }
            try {
                EditUserRequest request = new EditUserRequest(selectedUser.getUser().getId(), name, password, systemAdmin);
                DeliveryWebServiceClient ws = DeliveryWebServiceClient.getInstance();
                EditUserResponse response = ws.invoke(request);
                // Every path returns OK_STATUS, so failures reach the user only through the popups
                // posted here, not through the Job framework's own error reporting.
                if (!response.isSuccess()) {
                    // Skipping the post when the group is disposed avoids touching a widget that
                    // no longer exists, for example when the page was closed while the request was
                    // in flight.
                    if (!group.isDisposed()) {
                    	group.getDisplay().asyncExec(new ModifyUserErrorRunnable(response, branding));
                    }
                    return Status.OK_STATUS;
                }
                // UsersSection is notified only when the new name differs from the one held by
                // selectedUser. Changing only the password or the admin flag does not trigger it.
                if ( !selectedUser.getUser().getName().equals(name) ) {
                    usersSection.userModified(selectedUser, name);
                }
            } catch (Exception e) {
                final String errorMessage = "An error occured while editing the settings for " + selectedUser.getUser().getId();
                DeliveryErrorService.getDefault().handle(IStatus.ERROR, -1, errorMessage, e, DeliveryErrorService.ErrorKind.ADMIN);
                
                if (!group.isDisposed()) {
                	group.getDisplay().asyncExec(new ModifyUserExceptionRunnable(branding, errorMessage));
                }
                return Status.OK_STATUS;
            }
            return Status.OK_STATUS;
        }

    }

}

/*
 * Provides the users-page action that deletes a selected administrator through the delivery web
 * service. selectionChanged keeps the enabled flag and the target user in step with the viewer. It
 * enables the action only when the first selected element is a ResolvedUser who is not the
 * signed-in user. run asks for confirmation and schedules DeleteAdminJob, which calls the service
 * off the UI thread, posts any error dialog back to the display with asyncExec, and then asks the
 * users section to repopulate. The action, the job and both runnables share the dashboard for
 * configuration texts, images and branding.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.IUserRemovalAction;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.users.UsersSection;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class RemoveUserAction implements ITransSelectionAwareAction,
        IUserRemovalAction {
    private IAdminDashboard dashboard;

    private TransGroup group;

    /**
     * Starts false so the action stays disabled until a qualifying selection arrives; only
     * selectionChanged changes it.
     */
    private boolean enabled = false;

    /**
     * The user the next run deletes; it is null whenever the last selection did not qualify.
     */
    private ResolvedUser selectedAdmin;
    private final UsersSection usersSection;

    public RemoveUserAction(IAdminDashboard dashboard, TransGroup group,
            UsersSection usersSection) {
        this.dashboard = dashboard;
        this.group = group;
        this.usersSection = usersSection;
    }

    public Image getImage() {
        return dashboard.getImages().get(AdminConsoleKeys.COMMON_REMOVE_16);
    }

    public String getText() {
        return dashboard.getConfiguration().get(
                SystemKeys.ADMINISTRATORS_REMOVE_ADMIN);
    }

    /**
     * The order of the three checks matters: the empty test and the instanceof test short-circuit
     * before selectionIsNotCurrentUser casts the first element, so a non-user selection never
     * reaches that cast.
     */
    public final void selectionChanged(SelectionChangedEvent event) {
        final boolean wasEnabled = enabled;
        final IStructuredSelection selection = (IStructuredSelection) event
                .getSelection();
        final boolean nowEnabled = !selection.isEmpty()
                && selectionIsSystemUser(selection)
                && selectionIsNotCurrentUser(selection);
        // selectedAdmin is refreshed on every event, even when the enabled state stays the same,
        // so picking a different qualifying user changes the target.
        if (nowEnabled) {
            selectedAdmin = (ResolvedUser) selection.getFirstElement();
        } else {
            selectedAdmin = null;
        }
        // The group is redrawn only when the enabled state flips, for example from false to true,
        // not on every selection.
        if (wasEnabled != nowEnabled) {
            enabled = nowEnabled;
            group.redraw();
        }

    }

    private boolean selectionIsSystemUser(IStructuredSelection selection) {
        return selection.getFirstElement() instanceof ResolvedUser;
    }

    /**
     * Compares the selected user's name with the console root's user id, ignoring case. A name of
     * "ADMIN" against an id of "admin" counts as the current user and keeps the action disabled.
     */
    private boolean selectionIsNotCurrentUser(IStructuredSelection selection) {
        String currentUser = AdminConsoleRoot.getRoot().getUserId();
        final ResolvedUser resolvedUser = (ResolvedUser) selection
                .getFirstElement();
        return !resolvedUser.getUser().getName()
                .equalsIgnoreCase(currentUser);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Stops early when the server is unreachable or nothing qualifying is selected. Otherwise it
     * shows a confirmation built from configuration texts, with the user's id as the message's
     * only format argument, and schedules the delete only when the user confirms.
     */
    public void run(int detail_actionKey_context, int detail_buttonState_input) {

        if (!dashboard.validateServerConnectivity(group.getShell(),
                "Remove User")) {
            return;
        }

        if (selectedAdmin == null) {
            return;
        }

        TransDialogBrandingProvider branding = new TransDialogBrandingProvider(
                dashboard.getBranding(), dashboard);

        String title = dashboard.getConfiguration().get(
                SystemKeys.ADMINISTRATORS_REMOVE_ADMIN_CONFIRM_TITLE);
        String message = MessageFormat
                .format(
                        dashboard
                                .getConfiguration()
                                .get(
                                        SystemKeys.ADMINISTRATORS_REMOVE_ADMIN_CONFIRM_MESSAGE),
                        selectedAdmin.getUser().getId());
        if (TransMessageDialog.openConfirm(branding, group.getShell(), title,
                message)) {
            // The job receives the user selected at confirmation time, so later selection changes
            // do not alter which user is deleted.
            new DeleteAdminJob(selectedAdmin, dashboard, group, usersSection)
                    .schedule();
        }
    }

    /**
     * Background job that sends the DeleteUserRequest. Because it runs off the UI thread, every
     * dialog is posted to the group's display, and only while the group is not disposed.
     */
    private static class DeleteAdminJob extends Job {

        private final ResolvedUser admin;

        private final IAdminDashboard dashboard;

        private final TransGroup group;
        private UsersSection usersSection;

        public DeleteAdminJob(ResolvedUser admin, IAdminDashboard dashboard,
                TransGroup group, UsersSection usersSection) {
            super("deleteAdmin");
            this.admin = admin;
            this.dashboard = dashboard;
            this.group = group;
            this.usersSection = usersSection;
        }

        protected IStatus run(IProgressMonitor monitor) {
            try {
                final DeleteUserRequest request = new DeleteUserRequest(admin
                        .getUser().getId());
                DeleteUserResponse response = DeliveryWebServiceClient
                        .getInstance().invoke(request);
                // A failed response is first reported through the error service as an ADMIN error,
                // then shown in a dialog on the UI thread.
                if (!response.isSuccess()) {
                    DeliveryErrorService.getDefault().handle(
                            response.getStatus(),
                            DeliveryErrorService.ErrorKind.ADMIN);
                    if (!group.isDisposed()) {
                        group.getDisplay().asyncExec(
                                new RemoveUserErrorRunnable(response));
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from the web service call, is reported under the
                // UNKNOWN delete-admin code with a message naming the user's id.
                final String errorMessage = new StringBuilder(
                        "An error occured while deleting ")
                        .append(admin.getUser().getId()).toString();
                DeliveryErrorService.getDefault().handle(
                        IStatus.ERROR,
                        DeleteUserResponse.DeleteAdminError.UNKNOWN.code(),
                        errorMessage, e, DeliveryErrorService.ErrorKind.ADMIN);

                if (!group.isDisposed()) {
                    // group.getShell() is called inside the posted runnable so the widget is
                    // touched only on the UI thread.
                    group.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            new RemoveUserExceptionRunnable(dashboard, group
                                    .getShell(), errorMessage).run();
                        }
                    });
                }
            }
            // Runs after success and after either failure path, so the user list is reloaded in
            // every case. The job then returns OK, leaving error reporting to the error service
            // and the dialogs.
            usersSection.populateInUiThread();
            return Status.OK_STATUS;
        }

        /**
         * Inner class so that, when it runs on the UI thread, it reads the enclosing job's
         * dashboard and group.
         */
        private class RemoveUserErrorRunnable implements Runnable {

            private final DeleteUserResponse response;

            private RemoveUserErrorRunnable(DeleteUserResponse response) {
                this.response = response;
            }

            public void run() {
                TransDialogBrandingProvider branding = new TransDialogBrandingProvider(
                        dashboard.getBranding(), dashboard);
                // The last-admin code gets a fixed warning. Any other failure code opens an error
                // popup showing the server's status message with the configured title and close
                // text.
                if (response.getStatus().getCode() == DeleteUserResponse.DeleteAdminError.LAST_ADMIN
                        .code()) {
                    TransMessageDialog
                            .openWarning(
                                    branding,
                                    group.getShell(),
                                    "Cannot Modify User",
                                    "You can not remove the last system administrator; "
                                            + "you must have at least one system administrator.");
                } else {
                    String title = dashboard.getConfiguration().get(
                            SystemKeys.ADMINISTRATORS_REMOVE_ADMIN_ERROR_TITLE);
                    String closeText = dashboard
                            .getConfiguration()
                            .get(
                                    SystemKeys.ADMINISTRATORS_REMOVE_ADMIN_ERROR_CLOSE);
                    TransNotificationPopup.openError(branding,
                            group.getShell(), title, response.getStatus()
                                    .getMessage(), closeText);
                }
            }
        }
    }

    /**
     * Shows the error popup for the exception path. It takes the shell as an argument, so it must
     * be built on the UI thread, as the job does inside asyncExec.
     */
    private static class RemoveUserExceptionRunnable implements Runnable {

        private final String errorMessage;

        private final IAdminDashboard dashboard;

        private final Shell shell;

        private RemoveUserExceptionRunnable(IAdminDashboard dashboard,
                Shell shell, String errorMessage) {
            this.dashboard = dashboard;
            this.shell = shell;
            this.errorMessage = errorMessage;
        }

        public void run() {
            String title = dashboard.getConfiguration().get(
                    SystemKeys.ADMINISTRATORS_REMOVE_ADMIN_ERROR_TITLE);
            String closeText = dashboard.getConfiguration().get(
                    SystemKeys.ADMINISTRATORS_REMOVE_ADMIN_ERROR_CLOSE);

            TransNotificationPopup.openError(new TransDialogBrandingProvider(
                    dashboard.getBranding(), dashboard), shell, title,
                    errorMessage, closeText);
        }
    }
}

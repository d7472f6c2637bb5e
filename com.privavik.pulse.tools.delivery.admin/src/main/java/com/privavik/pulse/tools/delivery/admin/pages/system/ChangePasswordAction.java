/*
 * Selection-aware action that changes the password of the administrator picked in a viewer.
 * selectionChanged keeps the selected DeliveryUser and the enabled flag in step with the
 * selection. run uses that user: it checks server connectivity, opens ChangePasswordDialog and, on
 * OK, sends the dialog's password value with the user's id to the delivery web service. Both
 * failed responses and exceptions are reported to DeliveryErrorService and shown in an error
 * popup.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordRequest;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordResponse;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;

public class ChangePasswordAction implements ITransSelectionAwareAction {
	private IAdminDashboard dashboard;
	private TransGroup group;
	private boolean enabled = false;
	private DeliveryUser selectedAdmin;
	
	public ChangePasswordAction(IAdminDashboard dashboard, TransGroup group) {
		this.dashboard = dashboard;
		this.group = group;
	}
	
	public Image getImage() {
		return dashboard.getImages().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_IMAGE);
	}

	public String getText() {
		return dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD);
	}
	
	/**
	 * Valid only when the first selected element is a DeliveryUser. The group is redrawn only when
	 * the enabled state flips, so the action's look refreshes without redrawing on every
	 * selection.
	 */
	public final void selectionChanged(SelectionChangedEvent event) {
		boolean valid;
		boolean oldValid = enabled;
		
		IStructuredSelection sel = (IStructuredSelection) event.getSelection();

		if (sel.isEmpty()) {
			valid = false;
		} else {
			valid = sel.getFirstElement() instanceof DeliveryUser;
		}

		if (valid) {
			selectedAdmin = (DeliveryUser) sel.getFirstElement();
		} else {
			selectedAdmin = null;
		}
		if (oldValid != valid) {
			enabled = valid;
			group.redraw();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The modifier arguments are unused. It returns without doing anything when no administrator
	 * is selected or the server can't be reached, and a cancelled dialog sends nothing.
	 */
	public void run(int shiftState, int maskedState) {
		if (selectedAdmin == null)
			return;
		
		if (!dashboard.validateServerConnectivity(group.getShell(), "Unable to Change Password")) {
			return;
		}
		
		TransDialogBrandingProvider branding = new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
		
		ChangePasswordDialog dialog = new ChangePasswordDialog(branding, dashboard, group.getShell(), selectedAdmin);
		if (dialog.open() == Dialog.OK) {
			// This is the value the dialog computed on OK, not the raw typed text.
			String password = dialog.getPassword();
			
			try {
				AdminChangePasswordRequest request = new AdminChangePasswordRequest(selectedAdmin.getId(), password);
				AdminChangePasswordResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
				// For an unsuccessful reply, its status is logged and the server's status message
				// is shown to the user.
				if (!response.isSuccess()) {
					DeliveryErrorService.getDefault().handle(response.getStatus(), DeliveryErrorService.ErrorKind.ADMIN);

					String errorTitle = dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_ERROR_TITLE);
					String errorButton = dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_ERROR_CLOSE);
					TransNotificationPopup.openError(branding, group.getShell(), errorTitle, response.getStatus().getMessage(), errorButton);
				}
			} catch (Exception e) {
				// Transport or other failures get a message built from the admin id, which is
				// logged with code -1 and shown in the same kind of popup.
				String message = "An error occured while changing the password for " + selectedAdmin.getId(); 
				DeliveryErrorService.getDefault().handle(IStatus.ERROR, -1, message, e, DeliveryErrorService.ErrorKind.ADMIN);
				
				String errorTitle = dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_ERROR_TITLE);
				String errorButton = dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_ERROR_CLOSE);
				TransNotificationPopup.openError(branding, group.getShell(), errorTitle, message, errorButton);
			}

		}
	}
}

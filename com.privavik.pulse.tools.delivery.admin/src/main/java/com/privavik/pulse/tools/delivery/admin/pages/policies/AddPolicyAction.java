/*
 * Base for the add-policy actions. It is always enabled, shows the common 16x16 add image, and
 * takes its label from the dashboard configuration under the key each subclass returns from
 * getActionTextKey. Subclasses use getDashboard to reach the same dashboard.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;

public abstract class AddPolicyAction implements ITransAction {

	private IAdminDashboard dashboard;

	public AddPolicyAction(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}
	
	public Image getImage() {
		return dashboard.getImages().get(AdminConsoleKeys.COMMON_ADD_16);
	}

	public String getText() {
		return dashboard.getConfiguration().get(getActionTextKey());
	}

	public boolean isEnabled() {
		return true;
	}

	protected IAdminDashboard getDashboard() {
		return dashboard;
	}

	protected abstract TextKey getActionTextKey();
}

/*
 * Base for a remove action on a policies toolbar. It turns its enabled state on or off from the
 * table selection and redraws the group when that state changes. The subclass decides from the
 * selection whether removal is allowed, and supplies the text key for the label.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransUpdatingSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;

public abstract class RemovePolicyAction implements ITransUpdatingSelectionAwareAction {
	private IAdminDashboard dashboard;
	private TransGroup group;
	/**
	 * The action starts disabled, so it stays off until the first selection event arrives.
	 */
	private boolean enabled = false;
	
	public RemovePolicyAction(
			final IAdminDashboard dashboard,
			final TransGroup group) {
		this.dashboard = dashboard;
		this.group = group;
	}

	public Image getImage() {
		return dashboard.getImages().get(AdminConsoleKeys.COMMON_REMOVE_16);
	}

	@Override
	public String getText() {
		return dashboard.getConfiguration().get(getActionTextKey());
	}

	@Override
	public final void selectionChanged(final SelectionChangedEvent event) {
		updateEnablement((IStructuredSelection)event.getSelection());
	}

	
	public void updateEnablement(IStructuredSelection sel) {
		boolean oldEnabled = enabled;
		// An empty selection disables the action without calling shouldEnable, so subclasses never
		// get an empty selection.
		enabled = sel.isEmpty() ? false: shouldEnable(sel);
		// The group is redrawn only when the state flips, for example from disabled to enabled
		// when a removable row is selected.
		if (oldEnabled != enabled) {
			group.redraw();
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	protected IAdminDashboard getDashboard() {
		return dashboard;
	}
	
	protected abstract boolean shouldEnable(IStructuredSelection sel);
	protected abstract TextKey getActionTextKey();
}

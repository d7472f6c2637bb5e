/*
 * Base for access checks that depend on a single system-wide group-admin permission rather than on
 * groups. isSystemAdmin treats a missing console root as an administrator. hasPermissions grants
 * access to administrators and otherwise defers to the subclass's isSystemWideEnabled, which the
 * subclasses here answer from getGroupAdminPermissions. Control enabling, action visibility and
 * enabling, display and edit all reduce to hasPermissions. Control visibility is always true, and
 * the text, tooltip and listener wrappers return their input unchanged.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Access control providers, which have no concept of groups.
 *
 */
public abstract class SystemWideAccessControl implements ITransAccessControl {

	protected boolean isSystemAdmin() {
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		if (root == null) {
			return true;
		}
		return root.isSystemAdmin();
	}
	
	/**
	 * Returns null when the root has no system-wide settings, and the subclasses treat null
	 * permissions as granted. Unlike isSystemAdmin, this requires a console root to exist.
	 */
	protected GroupAdminPermissions getGroupAdminPermissions() {
		SystemWideSettings settings = AdminConsoleRoot.getRoot().getSystemWideSettings();
		if (settings == null) {
			return null;
		}
		return settings.getGroupAdminPermisssions();
	}

	protected boolean hasPermissions() {
		if (isSystemAdmin()) {
			return true;
		}
		return isSystemWideEnabled();
	}

	/**
	 * Consulted only for non-administrators; returning true opens every check based on
	 * hasPermissions.
	 */
	protected abstract boolean isSystemWideEnabled();

	public boolean isVisible(Control control) {
		return true;
	}

	public boolean isEnabled(Control control) {
		return hasPermissions();
	}

	public boolean isVisible(ITransAction action) {
		return hasPermissions();
	}

	public boolean isEnabled(ITransAction action) {
		return hasPermissions();
	}

	public boolean canDisplay(Object object) {
		return hasPermissions();
	}

	public boolean canEdit(Object object) {
		return hasPermissions();
	}

	public String wrapToolTipText(Widget widget, String tip) {
		return tip;
	}

	public String wrapText(Widget widget, String text) {
		return text;
	}

	public ISelectionChangedListener wrapSelectionListener(Control control,
			ISelectionChangedListener listener) {
		return listener;
	}
	
	public IDoubleClickListener wrapDoubleClickListener(Control control,
			IDoubleClickListener listener) {
		return listener;
	}
	
	public IOpenListener wrapOpenListener(Control control,
			IOpenListener listener) {
		return listener;
	}
	
}

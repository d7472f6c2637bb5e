/*
 * Disables only Button controls for callers without full rights. With full rights, or for any
 * control that is not a Button, isEnabled returns true.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Access control for the Advanced tab menu
 *
 */
public class SystemAdvancedAccessControl extends DeliveryGroupBasedAccessControl {

	public boolean isEnabled(
			Control control) {
		if (hasFullRights()) {
			return true;
		}
		if (control instanceof Button) {
			return false;
		}
		return true;
	}
	
}

/*
 * Adds the policies listener gating and appends " (read-only)" to TransGroup text when full rights
 * are lacking; other widgets and text pass through unchanged.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.trans.ui.TransGroup;

import org.eclipse.swt.widgets.Widget;

public class PoliciesReadOnlyAccessControl extends PoliciesAccessControl {

	public String wrapText(Widget widget, String text) {
		if (!hasFullRights() && widget instanceof TransGroup) {
			return text + " (read-only)";
		}
		return text;
	}
	
}

/*
 * Appends " (read-only)" to group labels for users without full rights, leaving all other text and
 * checks to the base class.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.trans.ui.TransGroup;

import org.eclipse.swt.widgets.Widget;

public class ExposedSoftwareAccessControl extends DeliveryGroupBasedAccessControl {

  public String wrapText(Widget widget, String text) {
    if (!hasFullRights() && widget instanceof TransGroup)
      return text + " (read-only)";
    return text;
  }

}

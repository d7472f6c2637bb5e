/*
 * Decides which widgets on a user add or modify form are enabled. Text fields are disabled when
 * the server runtime has external user login, and checkboxes are disabled when the user lacks full
 * rights. Every widget stays visible.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransText;

import org.eclipse.swt.widgets.Control;

public class AddOrModifyUserAccessControl extends DeliveryGroupBasedAccessControl {
  public boolean isEnabled(Control control) {
    // if item is a text editing field, we disable it only for external user
    // logins
    if (AdminConsoleRoot.getRoot() != null
        && AdminConsoleRoot.getRoot().getServerRuntime().hasExternalUserLogin() && control instanceof TransText)
      return false;
    if (!hasFullRights() && control instanceof TransCheckbox)
      return false;
    return true;
  }

  public boolean isVisible(Control control) {
    return true;
  }

}

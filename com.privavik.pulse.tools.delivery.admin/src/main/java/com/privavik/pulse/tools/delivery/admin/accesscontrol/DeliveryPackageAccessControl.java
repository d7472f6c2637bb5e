/*
 * Keeps the group-based display and edit checks but enables all widgets and actions, which also
 * makes every action visible.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.trans.ui.ITransAction;

import org.eclipse.swt.widgets.Control;

public class DeliveryPackageAccessControl extends DeliveryGroupBasedAccessControl {

  @Override
  public boolean isEnabled(Control widget) {
    return true;
  }

  @Override
  public boolean isEnabled(ITransAction action) {
    return true;
  }

}

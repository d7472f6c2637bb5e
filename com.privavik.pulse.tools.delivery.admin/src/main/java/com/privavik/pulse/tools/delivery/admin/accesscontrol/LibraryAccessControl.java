/*
 * Gates library features on the group admin permission to import third-party libraries; with no
 * permissions object, the system-wide check passes.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;

public class LibraryAccessControl extends SystemWideAccessControl {

  @Override
  protected boolean isSystemWideEnabled() {
    GroupAdminPermissions permissions = getGroupAdminPermissions();
    if (permissions == null)
      return true;
    return permissions.hasImportThirdPartyLibrary();
  }

  /**
   * Actions use the inherited hasPermissions instead of the base class full-rights check.
   */
  public boolean isEnabled(ITransAction action) {
    return hasPermissions();
  }

}

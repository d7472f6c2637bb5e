package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

/**
 * Edits must pass the standard group check. A principal package is then refused for every user
 * without full rights.
 */
public class CommitOutgoingChangesAccessControl extends DeliveryGroupBasedAccessControl {

  public boolean canEdit(Object value) {
    AdminConsoleRoot root = AdminConsoleRoot.getRoot();
    if (root == null)
      return true;
    // With no root or as system admin, all checks are skipped, including the principal rule.
    if (root.isSystemAdmin())
      return true;

    boolean standardPass = super.canEdit(value);
    if (!standardPass)
      return standardPass;

    if (!(value instanceof DeliveryPackage))
      return standardPass;

    DeliveryPackage pkg = (DeliveryPackage) value;
    // team delegation special treatment
    if (root.isPrincipalPackage(pkg.getId())) {
      // principal package is not allowed to run outgoing changes, even if we
      // are part of its policy
      return false;
    }

    return standardPass;
  }
}

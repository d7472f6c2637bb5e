package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;

/**
 * Checks run in order: the standard group check, then refusal of principal packages, then the
 * delegation rules for secondary packages.
 */
public class OutgoingChangesAccessControl extends DeliveryGroupBasedAccessControl {

  public boolean canEdit(Object value) {
    AdminConsoleRoot root = AdminConsoleRoot.getRoot();
    if (root == null)
      return true;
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
    // A secondary package needs a delegation policy that allows promoting packages. Without any
    // policy it is refused.
    if (pkg.isSecondaryPackage()) {
      DelegationPolicy delegationPolicy = root.getDelegationPolicyForPackage(pkg);
      if (delegationPolicy == null)
        // no delegation for this package at all, if it's a secondary package
        return false;
      // check if we have permissions to actually push changes
      return delegationPolicy.hasPromotePackages();
    }

    return standardPass;
  }
}

/*
 * Decides whether the logged-in user may access a delivery package, using inheritance from a
 * principal package and the package's group inclusion mode.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.util.Iterator;
import java.util.SortedSet;

public class DeliveryPackageAccessControlUtil {

  public static boolean canAccessDeliveryPackage(DeliveryPackage pkg) {
    if (pkg == null)
      return false;
    // A secondary package is accessible if its active principal is; otherwise it falls through to
    // its own group rules. Recursion follows the principal chain.
    if (pkg.isSecondaryPackage()) {
      DeliveryPackage principal = AdminConsoleRoot.getRoot().getPackageByID(pkg.getPrincipalPackageId().getId(),
          AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
      if (principal != null && canAccessDeliveryPackage(principal))
        return true;
    }
    if (pkg.getGroupsForInclusionMode() == null)
      return false;
    switch (pkg.getGroupsInclusionMode()) {
    // Exclude mode denies access if any of the package's groups is among the user's; with a null
    // authorized set, access is allowed.
    case EXCLUDE_ITEMS_IN_SET: {
      SortedSet<IDValue> groupIds = AdminConsoleRoot.getRoot().getAuthorizedGroups();
      if (groupIds == null)
        return true;
      for (IDValue id : pkg.getGroupsForInclusionMode()) {
        if (groupIds.contains(id))
          return false;
      }
      return true;
    }
    // Include mode allows access on the first shared group. For example, package groups {A,B} and
    // user groups {B} grant access. A null authorized set denies access.
    case INCLUDE_ITEMS_IN_SET: {
      SortedSet<IDValue> groupIds = AdminConsoleRoot.getRoot().getAuthorizedGroups();
      if (groupIds == null)
        return false;
      for (IDValue id : pkg.getGroupsForInclusionMode()) {
        if (groupIds.contains(id))
          return true;
      }
      return false;
    }
    }
    return false;
  }
}

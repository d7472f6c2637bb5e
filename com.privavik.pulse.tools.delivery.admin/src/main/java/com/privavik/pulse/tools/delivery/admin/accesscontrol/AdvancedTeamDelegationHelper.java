package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;

import java.util.SortedSet;

/**
 * The helper determines the list of packages to be displayed as a team of
 * secondary packages. Secondary packages can mirror just some of the packages
 * in the principal package. However, once they are part of the delegation set,
 * they inherit all the secondary packages of the principal they belong to.
 * 
 * <BR>
 * NOTE: If no principal package is found for the selected package, then the
 * selected package's local secondary packages are displayed. 
 * 
 */
public class AdvancedTeamDelegationHelper {

  /**
   * A secondary package whose principal is found shows the principal's secondary packs, so all
   * members of a delegation share one team list. Null input yields null.
   */
  public static SortedSet<DeliveryPackageReferencedPack> getSecondaryPacks(DeliveryPackage selectedPack) {
    if (selectedPack == null)
      return null;
    SortedSet<DeliveryPackageReferencedPack> local = selectedPack.getSecondaryPacks();
    if (selectedPack.isSecondaryPackage()) {
      DeliveryPackage principalPack = AdminConsoleRoot.getRoot().getPrincipalPackageFor(selectedPack);
      // With no principal found, the package's own secondary packs are returned.
      if (principalPack != null)
        return principalPack.getSecondaryPacks();
    }
    return local;
  }

  /**
   * Returns the selected package's own primary pack; null input yields null.
   */
  public static DeliveryPackageReferencedPack getPrimaryPack(DeliveryPackage selectedPack) {
    if (selectedPack == null)
      return null;
    DeliveryPackageReferencedPack local = selectedPack.getPrimaryPack();
    if (selectedPack.isSecondaryPackage()) {
      DeliveryPackage principalPack = AdminConsoleRoot.getRoot().getPrincipalPackageFor(selectedPack);
      if (principalPack != null)
        return selectedPack.getPrimaryPack();
    }
    return local;
  }

  /**
   * Returns the selected package's own primary pack reference; null input yields null.
   */
  public static SoftwarePack getPrimaryPackReference(DeliveryPackage selectedPack) {
    if (selectedPack == null)
      return null;
    SoftwarePack local = selectedPack.getPrimaryPackReference();
    if (selectedPack.isSecondaryPackage()) {
      DeliveryPackage principalPack = AdminConsoleRoot.getRoot().getPrincipalPackageFor(selectedPack);
      if (principalPack != null)
        return selectedPack.getPrimaryPackReference();
    }
    return local;
  }

}

/*
 * Enables actions according to a package's delegation settings. The package is resolved from the
 * section field or, failing that, from the container's model object. Help actions are always
 * enabled.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransHelpAction;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DelegationAccessControlUtil;

public class DelegationPolicyAccessControl extends DeliveryGroupBasedAccessControl implements ITransAccessControl {

  /**
   * Passed, together with whichever package is resolved, to
   * DelegationAccessControlUtil.isPackageSectionAllowed.
   */
  private DelegationAccessControlUtil.PackageDelegationSettings delegationSettings;
  private ModelObjectSectionContainer container;
  private ConsoleVersionedModelObjectSection<DeliveryPackage> section;

  public DelegationPolicyAccessControl(ModelObjectSectionContainer container,
      DelegationAccessControlUtil.PackageDelegationSettings settings) {
    this.container = container;
    this.delegationSettings = settings;
  }

  public boolean isEnabled(ITransAction action) {
    if (action instanceof ITransHelpAction) {
      return true;
    }
    // The section's package takes precedence; the container is consulted only if the section gives
    // none and its model object is a DeliveryPackage.
    DeliveryPackage dpkg = section != null ? section.getModelObject() : null;
    if (dpkg == null && container != null && container.getModelObject() instanceof DeliveryPackage)
      dpkg = (DeliveryPackage) container.getModelObject();
    if (dpkg != null) {
      return DelegationAccessControlUtil.isPackageSectionAllowed(dpkg, delegationSettings);
    }

    // With no package to judge, falls back to the system-admin check, which is true when no root
    // exists.
    return hasFullRights();
  }

}

/*
 * Base access control that grants everything to a system administrator, or when no
 * AdminConsoleRoot exists, and otherwise restricts by the user's authorized delivery groups.
 * Widgets are always visible but enabled only with full rights, and actions are visible exactly
 * when enabled. canDisplay and canEdit share the same checks for packages, groups and support
 * bundle metadata. They differ only for other objects, which are displayable but not editable. The
 * wrap methods return their input unchanged, leaving subclasses to override them.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * The access control is requires edit operations to be checked against the
 * currently defined per-user delivery group, if the user has restricted access.
 * <BR>
 * If no user is logged in, the access is considered privileged.
 */
public class DeliveryGroupBasedAccessControl implements ITransAccessControl {

  /**
   * Full rights means there is no root or the user is a system admin; subclasses use this as their
   * default gate.
   */
  protected boolean hasFullRights() {
    AdminConsoleRoot root = AdminConsoleRoot.getRoot();
    if (root == null)
      return true;
    return root.isSystemAdmin();
  }

  public boolean isVisible(Control widget) {
    return true;
  }

  public boolean isEnabled(Control widget) {
    return hasFullRights();
  }

  /**
   * Routes through isEnabled(ITransAction), so a subclass overriding that method also changes
   * action visibility.
   */
  public boolean isVisible(ITransAction action) {
    return isEnabled(action);
  }

  public boolean isEnabled(ITransAction action) {
    return hasFullRights();
  }

  public boolean canDisplay(Object value) {
    AdminConsoleRoot root = AdminConsoleRoot.getRoot();
    if (root == null)
      return true;
    if (root.isSystemAdmin())
      return true;
    if (value instanceof VersionedModelObject) {
      VersionedModelObject mo = (VersionedModelObject) value;
      if (mo instanceof DeliveryPackage)
        return DeliveryPackageAccessControlUtil.canAccessDeliveryPackage((DeliveryPackage) mo);
      // A group is shown only if its id, wrapped in an IDValue, is in the user's authorized
      // groups; a null authorized set hides every group.
      if (mo instanceof DeliveryGroup) {
        DeliveryGroup group = (DeliveryGroup) mo;
        SortedSet<IDValue> groupIds = root.getAuthorizedGroups();
        if (groupIds != null && groupIds.contains(new IDValue(group.getId())))
          return true;
        return false;
      }
      // Metadata is judged by the package it belongs to, looked up with the ALL filter. Metadata
      // without a package id is hidden, and an id that resolves to no package is rejected because
      // canAccessDeliveryPackage returns false for null.
      if (mo instanceof DeliverySupportBundleMetadata) {
        DeliverySupportBundleMetadata meta = (DeliverySupportBundleMetadata) mo;
        if (meta.getPackageId() == null)
          return false;
        DeliveryPackage pkg = AdminConsoleRoot.getRoot().getPackageByID(meta.getPackageId(),
            AdminConsoleRoot.VersionedModelObjectFilter.ALL);
        return DeliveryPackageAccessControlUtil.canAccessDeliveryPackage(pkg);
      }
      // if we didn't identify the class, it's most likely package relateds,
      // which can be destroyed anyway if packages destroyed
    }
    // Any other value, including null, is displayable.
    return true;
  }

  public boolean canEdit(Object value) {
    AdminConsoleRoot root = AdminConsoleRoot.getRoot();
    if (root == null)
      return true;
    if (root.isSystemAdmin())
      return true;
    if (value instanceof VersionedModelObject) {
      VersionedModelObject mo = (VersionedModelObject) value;
      if (mo instanceof DeliveryPackage)
        return DeliveryPackageAccessControlUtil.canAccessDeliveryPackage((DeliveryPackage) mo);
      if (mo instanceof DeliveryGroup) {
        DeliveryGroup group = (DeliveryGroup) mo;
        SortedSet<IDValue> groupIds = root.getAuthorizedGroups();
        if (groupIds != null && groupIds.contains(new IDValue(group.getId())))
          return true;
        return false;
      }
      if (mo instanceof DeliverySupportBundleMetadata) {
        DeliverySupportBundleMetadata meta = (DeliverySupportBundleMetadata) mo;
        if (meta.getPackageId() == null)
          return false;
        DeliveryPackage pkg = AdminConsoleRoot.getRoot().getPackageByID(meta.getPackageId(),
            AdminConsoleRoot.VersionedModelObjectFilter.ALL);
        return DeliveryPackageAccessControlUtil.canAccessDeliveryPackage(pkg);
      }
    }
    // Unlike canDisplay, any value not recognized above, including null and non-model objects, is
    // not editable for a restricted user.
    return false;
  }

  public String wrapToolTipText(Widget widget, String text) {
    return text;
  }

  public String wrapText(Widget widget, String text) {
    return text;
  }

  public ISelectionChangedListener wrapSelectionListener(Control control, ISelectionChangedListener listener) {
    return listener;
  }

  public IDoubleClickListener wrapDoubleClickListener(Control control, IDoubleClickListener listener) {
    return listener;
  }

  public IOpenListener wrapOpenListener(Control control, IOpenListener listener) {
    return listener;
  }

}

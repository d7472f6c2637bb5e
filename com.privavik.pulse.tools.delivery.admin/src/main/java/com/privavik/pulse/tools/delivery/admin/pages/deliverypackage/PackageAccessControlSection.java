/*
 * Displays a delivery package's authentication level in a combo box inside a grouped dashboard
 * section, and edits it there. doCreateControls builds the widgets, and modelChanged and
 * syncVisibilityOfGroup dereference those fields, so it must run first. On each model change the
 * combo's choices are rebuilt from calculateAuthenticationInputs, the whole group is hidden or
 * shown, enablement follows the delegation setting, and then the package's current level is
 * selected. A user selection is written back to the package by ApplyAuthenticationChange through
 * the listener that addApplyingSelectionListener registers.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageAccessControlSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {
  private TransGroup group;
  private ComboViewer accessControlCombo;
  /**
   * Held so syncVisibilityOfGroup can toggle its exclude flag, which lets the parent GridLayout
   * drop the hidden group's space.
   */
  private GridData groupGridData;
  /**
   * The composite that is laid out again whenever the group's exclusion changes.
   */
  private Composite groupParent; 
  /**
   * Set only on macOS, and only if the lookup does not throw; otherwise both colors stay null when
   * passed to setControlEnabled.
   */
  private Color gray;
  private Color comboForeground;
  
  public PackageAccessControlSection(IAdminDashboard dashboard) {
    super(dashboard);
  }
    
  public void setModelObject(DeliveryPackage modelObject) {
    super.setModelObject(modelObject);
  }

  protected Control doCreateControls(Composite parent) {
    group = new TransGroup("accesscontrolgroup", getDashboard().getBranding(), parent);
    // Two columns: the explanatory labels span both, while the level label and the combo share one
    // row.
    GridLayout layout = GridLayoutUtil.toGroupLayout(new GridLayout(2, false));
    layout.verticalSpacing = 10;
    group.setLayout(layout);
    groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    group.setLayoutData(groupGridData);
    group.setText("Access Control");
    group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_access_control));
    
    this.groupParent = parent;
    
    TransLabel label = new TransLabel(getDashboard().getBranding(), group);
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    label.setText("Choose if authentication is required to use this package. If no authentication is required, anyone can view and install the package from the portal.");
    
    TransLabel authLevelLabel = new TransLabel(getDashboard().getBranding(), group);
    authLevelLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    authLevelLabel.setText("Authentication level:");
    accessControlCombo = new ComboViewer(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
    GridData comboData = new GridData(SWT.FILL, SWT.FILL, true, true);
    accessControlCombo.getCombo().setLayoutData(comboData);
    accessControlCombo.setContentProvider(new ArrayContentProvider());
    accessControlCombo.setLabelProvider(new AccessControlLabelProvider());
    // Each combo selection is applied to the model through ApplyAuthenticationChange.
    addApplyingSelectionListener(accessControlCombo, new ApplyAuthenticationChange());
    TransCompatibility.setupControl(accessControlCombo.getCombo());
      
    TransLabel descriptionLabel = new TransLabel(getDashboard().getBranding(), group);
    
    descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    descriptionLabel.setText("Authentication requires users to log in when packages are installed. Restricted access also requires group membership. Admins Only requires users to be logged in as a system or associated group admin.");

    // Any Throwable from the color lookup is swallowed, leaving the section usable with null
    // colors.
    if ("macosx".equals(Platform.getOS())) {
      // Colors used to render the disabled combo on Mac OS X
      try {
        gray = TransCompatibility.getManagedColor(accessControlCombo.getCombo(), 90, 90, 90);
        comboForeground = TransCompatibility.getForeGroundColor(accessControlCombo.getControl());
      } catch (Throwable t) {
      }
     }
    
    return group;
  }

  /**
   * Refreshes at most once per call, as soon as any updated object is a DeliveryPackage, even when
   * several are.
   */
  protected void modelUpdated(ModelObject... objects) {
    for (ModelObject object: objects) {
      if (object instanceof DeliveryPackage) {
        modelChanged();
        return;
      }
    }
  }
  
  /**
   * A null model object leaves the widgets as they were. setInput replaces the combo's elements,
   * so the selection has to be set after it, or it would be cleared.
   */
  protected void modelChanged() {
    DeliveryPackage deliveryPackage = getModelObject();
    if (deliveryPackage == null) {
      return;
    }
    
    accessControlCombo.setInput(calculateAuthenticationInputs(deliveryPackage));
    
    syncVisibilityOfGroup();

    setSectionEnablement(DelegationAccessControlUtil.isPackageSectionAllowed(deliveryPackage, DelegationAccessControlUtil.PackageDelegationSettings.CONTROL_AUTHENTICATION));
    accessControlCombo.setSelection(new StructuredSelection(deliveryPackage.getAuthenticationLevel()));
  }

  /**
   * The group is hidden only when the package is secondary and delegation forbids
   * CONTROL_AUTHENTICATION; every other case shows it. Checking exclude first means the costly
   * parent relayout runs only on a real change.
   */
  private void syncVisibilityOfGroup() {
    DeliveryPackage deliveryPackage = getModelObject();
    if (deliveryPackage == null) {
      return;
    }
    boolean allowed = DelegationAccessControlUtil.isPackageSectionAllowed(deliveryPackage, DelegationAccessControlUtil.PackageDelegationSettings.CONTROL_AUTHENTICATION);
    
    if (deliveryPackage.isSecondaryPackage() && !allowed) {
      if (!groupGridData.exclude) {
        groupGridData.exclude = true;
        group.setVisible(false);
        groupParent.layout(true, true);
      }
    } else {
      if (groupGridData.exclude) {
        groupGridData.exclude = false;
        group.setVisible(true);
        groupParent.layout(true, true);
      }
    }
  }

  /**
   * Disables the group's actions and children together. The combo goes through TransCompatibility,
   * which receives the macOS colors, which may be null.
   */
  private void setSectionEnablement(boolean enable) {
    group.setActionsEnabled(enable);
    group.setChildrenEnabled(enable);
    group.layout(true, true);
    
    TransCompatibility.setControlEnabled(accessControlCombo.getCombo(), gray, comboForeground, enable);
  }
  
  /**
   * Supplies the combo text for each level. Any non-level element, or a null result, is shown as
   * an empty string.
   */
  private class AccessControlLabelProvider extends LabelProvider {
    public String getText(Object element) {
      String retVal = null;
      if (element instanceof DeliveryAuthenticationLevel) {
        DeliveryAuthenticationLevel authLevel = (DeliveryAuthenticationLevel) element;
        
        // INHERITED is shown as the principal package's level for a secondary package, for example
        // "Restricted (Inherited)" when the principal is RESTRICTED. A primary package, or no
        // model object, gets blank text.
        if (DeliveryAuthenticationLevel.INHERITED.equals(authLevel)) {
          DeliveryPackage deliveryPackage = getModelObject();
          if (deliveryPackage != null) {
            if (deliveryPackage.isSecondaryPackage()) {
              // Only an active principal package is looked up.
              DeliveryPackage principalPackage = AdminConsoleRoot.getRoot().getPackageByID(deliveryPackage.getPrincipalPackageId().getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
              retVal = MessageFormat.format("{0} (Inherited)", getNonInherited(principalPackage.getAuthenticationLevel()));
            } else {
              retVal = "";
            }
          }
          
        } else {
          retVal = getNonInherited(authLevel);
        }
      }
      
      if (retVal != null) {
        return retVal;
      } else {
        return "";
      }
    }
    
    /**
     * Maps a concrete level to its display name. INHERITED, and any value not listed here, yields
     * "".
     */
    private String getNonInherited(DeliveryAuthenticationLevel authLevel) {
      switch(authLevel) {
        case PUBLIC:
          return "Everyone";
        case AUTHENTICIATED:
          return "Authenticated";
        case RESTRICTED:
          return "Restricted";
        case ADMINS_ONLY:
          return "Admins Only";
      }
      return "";
    }
  }
  
  /**
   * Reads the first element of the combo's current selection, sets it as the package's level, and
   * reports the package as the changed object.
   */
  private class ApplyAuthenticationChange implements IApplyModelChanges<DeliveryPackage> {
    public ModelObject[] apply(DeliveryPackage item) {
      item.setAuthenticationLevel((DeliveryAuthenticationLevel) ((StructuredSelection)accessControlCombo.getSelection()).getFirstElement());
      return new ModelObject[] {item};
    }
  }
  
  /**
   * Builds the combo's choices in enum declaration order, as an Object[] for ArrayContentProvider.
   */
  private Object calculateAuthenticationInputs(DeliveryPackage deliveryPackage) {
    List<DeliveryAuthenticationLevel> levels = new ArrayList<DeliveryAuthenticationLevel>();
    DeliveryPackage principalPackage = null;
    // If the package has no principal ID, or the principal is not active, principalPackage stays
    // null and the else branch offers every level except INHERITED.
    if (deliveryPackage.getPrincipalPackageId() != null) {
      principalPackage = AdminConsoleRoot.getRoot().getPackageByID(deliveryPackage.getPrincipalPackageId().getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
    }
    if (deliveryPackage.isSecondaryPackage() && principalPackage != null) {
      for(DeliveryAuthenticationLevel authLevel: DeliveryAuthenticationLevel.values()) {
        // System admins see every level, INHERITED included. Other users see the package's current
        // level plus levels declared at or after the principal's level. For example, with the
        // principal at ordinal 2, ordinals 0 and 1 appear only if one of them is the current
        // level.
        if (AdminConsoleRoot.getRoot().isSystemAdmin() || deliveryPackage.getAuthenticationLevel() == authLevel || (authLevel.ordinal() >= principalPackage.getAuthenticationLevel().ordinal())) {
          levels.add(authLevel);
        }
      }
    } else {
      for(DeliveryAuthenticationLevel authLevel: DeliveryAuthenticationLevel.values()) {
        if (authLevel == DeliveryAuthenticationLevel.INHERITED) {
          continue;
        }
        
        levels.add(authLevel);
      }
    }   
    
    
    return levels.toArray();
  }

}

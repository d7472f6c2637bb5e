/*
 * Modal dialog for choosing one or more delivery groups to associate with a package.
 * createDialogArea fills a multi-select table with the groups that AvailableGroupsContentProvider
 * returns, sorted by name. OK starts disabled and is enabled whenever the selection is non-empty.
 * The chosen groups are copied into the selection field either when OK is pressed or when a row is
 * opened, which also closes the dialog with OK. Callers read getSelection after the dialog
 * returns; until one of those two events it is null.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PackageAssociatedGroupsDialog extends TransDialog {
  public static enum AssociatedGroupsDialogMode {
    ADD, REMOVE
  }
  
  public static enum DeliveryGroupColumn {
    GROUP_NAME
  }
  
  private final DeliveryPackage deliveryPacakge;
  /**
   * Null until OK is pressed or a row is opened, so a cancelled first opening leaves it null.
   */
  private IStructuredSelection selection;
  private TableViewer groupsViewer;
  private Button okButton;

  protected PackageAssociatedGroupsDialog(ITransDialogBrandingProvider branding, Shell parentShell, DeliveryPackage deliveryPacakge) {
    super(branding, parentShell);
    this.deliveryPacakge = deliveryPacakge;
  }
  
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Select Groups");
  }
    
  protected void createButtonsForButtonBar(Composite parent) {
    // OK is the default button, but it is disabled until a row is selected.
    okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    okButton.setEnabled(false);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  protected Control createDialogArea(Composite parent) {
    TransComposite composite = new TransComposite("errorsdialog", getBranding(), parent);
    GridData data = new GridData(GridData.FILL_BOTH);
    data.widthHint = 450;
    composite.setLayoutData(data);
    composite.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
    // GroupsAccessControl reports every control as enabled.
    composite.setAccessControl(new GroupsAccessControl());
    
    TransLabel label = new TransLabel(getBranding(), composite);
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    label.setText("Select groups to associate with the package. If allowed by the access policy, the package will appear on the associated groups portal landing page.");
    
    groupsViewer = new TableViewer(composite, SWT.MULTI | SWT.BORDER);
    GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
    tableData.widthHint = 400;
    tableData.heightHint = 150;
    groupsViewer.getTable().setLayoutData(tableData);
    
    groupsViewer.setLabelProvider(new GroupsLabelProvider());
    groupsViewer.setSorter(new GroupsSorter());
    groupsViewer.setContentProvider(new AvailableGroupsContentProvider());
    // The input object is never read. The content provider queries the admin root directly, so any
    // non-null input is enough to populate the table.
    groupsViewer.setInput(new Object()); // trigger the content provider
    groupsViewer.addSelectionChangedListener(new SelectionChangedListener());
    groupsViewer.addOpenListener(new GroupSelectedListener());
 
    return composite;
  }
  
  public IStructuredSelection getSelection() {
    return this.selection;
  }
  
  protected void buttonPressed(int buttonId) {
    if (buttonId == IDialogConstants.OK_ID) {
      // The selection is read before super.buttonPressed, because for OK that closes the dialog
      // and disposes the table.
      selection = (IStructuredSelection) groupsViewer.getSelection();
    }
    super.buttonPressed(buttonId);
  }
  
  /**
   * Opening a row, for example by double-click, accepts the current selection without the OK
   * button by setting OK as the return code and closing.
   */
  private class GroupSelectedListener implements IOpenListener {
    public void open(OpenEvent event) {
      PackageAssociatedGroupsDialog.this.selection = (IStructuredSelection) groupsViewer.getSelection();
      PackageAssociatedGroupsDialog.this.setReturnCode(OK);
      PackageAssociatedGroupsDialog.this.close();
    }
  }
  
  private final class SelectionChangedListener implements ISelectionChangedListener {
    public void selectionChanged(SelectionChangedEvent event) {
      // Keeps OK enabled only while at least one row is selected.
      PackageAssociatedGroupsDialog.this.okButton.setEnabled(!groupsViewer.getSelection().isEmpty());
    }
  }
  
  private class GroupsLabelProvider extends ColumnLabelProvider {
    public String getText(Object o) {
      // Every element is assumed to be a DeliveryGroup. Any other type fails the cast.
      DeliveryGroup group = (DeliveryGroup) o;
      return group.getName();
    } 
  }

  private class GroupsSorter extends ViewerSorter {
    public int compare(Viewer viewer, Object e1, Object e2) {
      DeliveryGroup group1 = (DeliveryGroup) e1;
      DeliveryGroup group2 = (DeliveryGroup) e2;
      
      // Case-sensitive ordering by String.compareTo, so "Zeta" sorts before "alpha". A null name
      // would throw.
      return group1.getName().compareTo(group2.getName());
    }
  }

  private class AvailableGroupsContentProvider implements IStructuredContentProvider {

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public Object[] getElements(Object inputElement) {
      // Starts from the groups available for the package, reduced by
      // AccessControlUtil.selectEditable with the table as context.
      Set<DeliveryGroup> groups = AccessControlUtil.selectEditable(AdminConsoleRoot.getRoot().getAvailableGroupsFor(deliveryPacakge), groupsViewer.getTable());
      // For a secondary package, groups already associated with its active principal are removed.
      // For example, available {A, B, C} with the principal holding {B} gives A and C. The lookup
      // is skipped when nothing is left to filter.
      if (deliveryPacakge.isSecondaryPackage() && !groups.isEmpty()) {
        DeliveryPackage parentPackage = AdminConsoleRoot.getRoot().getPackageByID(deliveryPacakge.getPrincipalPackageId().getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
        if (parentPackage == null) {
          // No active principal package: offer all editable groups
          return groups.toArray();
        }
        
        // Membership is tested with contains, so a group counts as already associated when it is
        // found in this sorted set.
        SortedSet<DeliveryGroup> parentGroups = AdminConsoleRoot.getRoot().getAssociatedGroupsFor(parentPackage);
        for(Iterator<DeliveryGroup> iterator = groups.iterator(); iterator.hasNext();) {
          DeliveryGroup deliveryGroup = iterator.next();
          if (parentGroups.contains(deliveryGroup)) {
            iterator.remove();
          }
        }
      }
      
      return groups.toArray();
    }
  }
  
  private final class GroupsAccessControl extends DeliveryGroupBasedAccessControl {
    public boolean isEnabled(Control feature) {
      return true;
    }
    
  } 
  
}

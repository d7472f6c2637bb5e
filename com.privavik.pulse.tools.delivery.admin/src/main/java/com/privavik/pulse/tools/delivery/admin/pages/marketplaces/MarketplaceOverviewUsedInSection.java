/*
 * Shows which model objects reference the current marketplace, in a "Used In" group. A StackLayout
 * switches between a table of the referencing objects and a "not being referenced" label.
 * modelChanged asks the root for the objects that use the marketplace, chooses which child is on
 * top, and re-lays out the group. The section registers itself as a root listener when its
 * controls are created and removes itself when the group is disposed. Inbound changes that touch
 * any Marketplace are posted to the UI thread via asyncExec, and opening a table row navigates to
 * that object's node.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.tools.delivery.admin.model.MarketplacesNode;
import com.privavik.pulse.tools.delivery.admin.model.SecurityPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarketplaceOverviewUsedInSection extends ConsoleVersionedModelObjectSection<Marketplace>
    implements IInboundModelObjectsListener {

  private TransGroup group;
  private StackLayout stackLayout;
  private TransComposite usedInComposite, notUsedComposite;
  private TransTableViewer usedInViewer;

  final IAdminDashboard dashboard;

  public MarketplaceOverviewUsedInSection(IAdminDashboard dashboard) {
    super(dashboard);
    this.dashboard = dashboard;
  }

  @Override
  protected Control doCreateControls(Composite parent) {
    group = new TransGroup("selectedusedin", dashboard.getBranding(), parent);
    GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
    group.setLayoutData(gd);
    // A StackLayout shows only its topControl, so exactly one of the two composites is visible at
    // a time.
    stackLayout = new StackLayout();
    group.setLayout(stackLayout);
    group.setText("Used In");

    usedInComposite = new TransComposite("usedin", dashboard.getBranding(), group);
    usedInComposite.setBackgroundContributor(group);
    GridLayout gl = new GridLayout();
    gl = GridLayoutUtil.toGroupWithTableLayout(gl);
    usedInComposite.setLayout(gl);
    usedInViewer = new MarketplaceUsedInViewer("usedinviewer", dashboard, dashboard.getBranding()).createViewer(usedInComposite);
    usedInViewer.getTable().setBackgroundContributor(group);
    usedInViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    usedInViewer.setContentProvider(new ArrayContentProvider());
    usedInViewer.addOpenListener(new OpenListener());

    notUsedComposite = new TransComposite("notusedcomposite", dashboard.getBranding(), group);
    notUsedComposite.setLayout(new GridLayout());
    notUsedComposite.setBackgroundContributor(group);
    TransLabel labelComp = new TransLabel(dashboard.getBranding(), notUsedComposite);
    labelComp.setBackgroundContributor(group);
    labelComp.setLayoutData(new GridData( GridData.CENTER, GridData.BEGINNING, true, false));
    labelComp.setText("Secure Marketplace is not being referenced");
    // The label is shown until modelChanged finds objects that use the marketplace.
    stackLayout.topControl = notUsedComposite;

    // The listener added here is removed by the dispose listener below, so the root stops calling
    // this section once its widgets are gone.
    AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
    group.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(MarketplaceOverviewUsedInSection.this);
      }
    });

    return group;
  }

  @Override
  protected void modelUpdated(ModelObject... objects) {
    // modelChanged runs once for each Marketplace in the array, so several marketplaces cause
    // repeated identical refreshes.
    for (ModelObject object : objects) {
      if (object instanceof Marketplace) {
        modelChanged();
      }
    }

  }

  @Override
  protected void modelChanged() {
    Marketplace marketplace = getModelObject();
    if (marketplace == null) {
      stackLayout.topControl = notUsedComposite;
      // layout(true) is needed for the StackLayout to show the newly chosen topControl.
      group.layout(true);
      return;
    }
    Set<ModelObject> usedInSet = AdminConsoleRoot.getRoot().getObjectsUsingMarketplace(marketplace);
    if (usedInSet.isEmpty()) {
      stackLayout.topControl = notUsedComposite;
      group.layout(true);
      return;
    }
    // The input is set before the table is brought to the top, so it never shows stale rows.
    usedInViewer.setInput(usedInSet.toArray());
    stackLayout.topControl = usedInComposite;
    group.layout(true);
  }

  /**
   * Inner class that when processed calls modelChanged on the ui thread.
   */
  private class UpdateUiRunnable implements Runnable {
    @Override
    public void run() {
      // The runnable executes later on the display thread, and the group may have been disposed
      // after it was posted.
      if (group.isDisposed()) {
        return;
      }
      modelChanged();
    }
  }

  @Override
  public void receivedInboundModelChanges(Set<ModelObject> changed, Set<ModelObject> deleted) {
    // if any of the changed or deleted items are a marketplace we need to do
    // UI work
    if (hasInterestingChanges(changed) || hasInterestingChanges(deleted)) {
      // Only changes that involve a marketplace trigger a refresh; all other inbound changes are
      // ignored.
      updateOnUi();
    }
  }

  private boolean hasInterestingChanges(Set<ModelObject> objects) {
    // if any of the objects are a marketplace type.
    for (ModelObject mo : objects) {
      if (mo instanceof Marketplace) {
        return true;
      }
    }
    return false;
  }
  
  private void updateOnUi() {
    // Posting through the display of a disposed widget would fail in SWT, so nothing is scheduled
    // once the group is gone.
    if( group.isDisposed()) {
    return;
  }
    group.getDisplay().asyncExec(new UpdateUiRunnable());
  }

  
  
  private final class OpenListener implements IOpenListener {
    @Override
    public void open(OpenEvent evt) {
      // Only the first selected element is navigated to.
      ModelObject sel = (ModelObject) ((IStructuredSelection) usedInViewer.getSelection()).getFirstElement();

      // Picks the navigator node type matching the selected object. Types other than security
      // policies and marketplaces are printed and not revealed.
      Class nodeType = null;
      if (sel instanceof SecurityPolicy) {
        nodeType = SecurityPoliciesNode.class;
      } else if (sel instanceof Marketplace) {
        nodeType = MarketplacesNode.class;
      } else {
        System.out.println("Need to implement reveal for " + sel);
        return;
      }

      dashboard.getNavigationManager().selectAndReveal(nodeType, sel);
    }

  }

}

/*
 * Lets an administrator tick which other active marketplaces are shipped alongside the one being
 * edited. The checkbox table lists every active marketplace except the current input. Its check
 * marks mirror the IDs in the current marketplace's included set. Ticking writes back through
 * ApplyOtherMarketplacesCheckChange. Two listeners, one on DeliveryDataService and one on
 * AdminConsoleRoot, are registered when the controls are built and removed when the group is
 * disposed. Any marketplace change they see goes through updateOnUi, which reruns modelChanged on
 * the UI thread.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarketplaceOverviewOthersSection extends
    ConsoleVersionedModelObjectSection<Marketplace> implements
    IInboundModelObjectsListener {
  private TransGroup group;
  private TransCheckboxTableViewer otherMarketplacesViewer;
  /**
   * Holds the constructor's dashboard, which is used here to build the
   * OtherMarketplacesVisualization.
   */
  private final IAdminDashboard dashboard;

  public MarketplaceOverviewOthersSection(IAdminDashboard dashboard) {
    super(dashboard);
    this.dashboard = dashboard;
  }

  @Override
  protected Control doCreateControls(Composite parent) {
    group = new TransGroup("overviewothersgroup", getDashboard().getBranding(), parent);
    group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1,
        true));
    layout.verticalSpacing = 4;
    group.setLayout(layout);
    group.setText("Other Secure Marketplaces"); //$NON-NLS-1$
    group.addAction(new DeliveryHelpAction(getDashboard(),
        AdminHelpLink.marketplace_include_other));
    {
      TransLabel label = new TransLabel(getDashboard().getBranding(), group);
      label.setBackgroundContributor(group);
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
      layoutData.horizontalIndent = 4;
      label.setLayoutData(layoutData);
      label.setText("Choose other secure marketplaces that should be included alongside this catalog. These other catalogs will be available within Eclipse's list of available marketplaces.");
    }
    otherMarketplacesViewer = new OtherMarketplacesVisualization(dashboard
        .getBranding(), dashboard).createViewer(group);
    otherMarketplacesViewer
        .getTable()
        .setLayoutData(
            new GridData(SWT.FILL, SWT.FILL, true, true));
    otherMarketplacesViewer.getTable().setBackgroundContributor(group);
    otherMarketplacesViewer
        .setContentProvider(new OtherMarketplacesContentProvider());
    addApplyingCheckStateListener(otherMarketplacesViewer,
        new ApplyOtherMarketplacesCheckChange());
    // Both registrations are undone in the dispose listener below; the MarketplaceListener is kept
    // in a final local so that the same instance can be removed.
    DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
    final MarketplaceListener listener = new MarketplaceListener();
    AdminConsoleRoot.getRoot().addVersionedModelObjectListener(listener);
    group.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        DeliveryDataService.getInstance().removeInboundModelObjectsListener(
            MarketplaceOverviewOthersSection.this);
        AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(listener);
      }
    });
    return group;
  }

  private final class ApplyOtherMarketplacesCheckChange implements IApplyModelChanges<Marketplace> {
    /**
     * Collects the checked marketplaces' IDs into a sorted set: ticking B then A stores {A, B}.
     * With nothing ticked it stores null rather than an empty set. The edited marketplace is
     * returned as the only changed object.
     */
    public ModelObject[] apply(Marketplace object) {
      SortedSet<String> marketplaceIds = new TreeSet<String>();
      Object[] elements = otherMarketplacesViewer.getCheckedElements();
      if (elements.length > 0) {
        for (Object o : elements) {
          // The cast holds because the content provider supplies only Marketplace elements.
          Marketplace mp = (Marketplace) o;
          marketplaceIds.add(mp.getId());
        }
      } else {
        marketplaceIds = null;
      }
      object.setIncludedMarketplaces(marketplaceIds);
      return new ModelObject[] { object };
    }
  }

  private final class OtherMarketplacesContentProvider implements
      IStructuredContentProvider {
    /**
     * Remembers the viewer input so that getElements can leave it out of the list.
     */
    Object currentMarketplace;

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      this.currentMarketplace = newInput;
    }

    public void dispose() {
    }

    public Object[] getElements(Object inputElement) {
      // Reads the active marketplaces again on every refresh, so the list follows additions and
      // deactivations.
      SortedSet<Marketplace> marketplaces = AdminConsoleRoot.getRoot()
          .getMarketplaces(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
      if (currentMarketplace != null
          && currentMarketplace instanceof Marketplace) {
        // Leaves out the marketplace being edited, so it cannot be ticked as including itself.
        marketplaces.remove((Marketplace) currentMarketplace);
      }
      return marketplaces.toArray();
    }
  }

  @Override
  protected void modelUpdated(ModelObject... modelObjects) {
    // refresh list on other marketplaces update
    for (ModelObject modelObject : modelObjects) {
      if (modelObject instanceof Marketplace) {
        modelChanged();
      }
    }
  }

  @Override
  protected void modelChanged() {
    if( getModelObject() == null ){
      return;
    }
    // setInput comes first so the content provider records the current marketplace and rebuilds
    // the list. Clearing every check before re-ticking stops IDs that were removed from the
    // included set from staying checked.
    otherMarketplacesViewer.setInput(getModelObject());
    otherMarketplacesViewer.setCheckedElements(new Object[0]);
    SortedSet<String> includedMarketplaces = getModelObject()
        .getIncludedMarketplaces();
    if (includedMarketplaces != null) {
      for (String marketplaceId : includedMarketplaces) {
        Marketplace mp = AdminConsoleRoot.getRoot().getMarketplace(
            marketplaceId);
        // An ID that the root cannot resolve is logged and skipped, and the remaining IDs are
        // still ticked.
        if (mp == null) {
          DeliveryLog.admin().log(
              Level.SEVERE,
              "Unable to get the marketplace with the ID " + marketplaceId);
          continue;
        }
        otherMarketplacesViewer.setChecked(mp, true);
      }
    }
  }

  /**
   * Refreshes on inbound changes, additions and updates that involve a Marketplace; commits and
   * promotions are ignored.
   */
  public class MarketplaceListener implements IVersionedModelObjectListener<VersionedModelObject> {
    public void modelReceivedInboundChanges(VersionedModelObject object) {
      if (object instanceof Marketplace) {
        MarketplaceOverviewOthersSection.this.updateOnUi();
      }
    }
    public void modelAdded(VersionedModelObject object) {
      if (object instanceof Marketplace) {
        MarketplaceOverviewOthersSection.this.updateOnUi();
      }
    }
    public void modelUpdated(VersionedModelObject object, ModelObject... changes) {
      for (ModelObject modelObject : changes) {
        if (modelObject instanceof Marketplace) {
          MarketplaceOverviewOthersSection.this.updateOnUi();
          // Stops at the first Marketplace, so one event queues at most one refresh.
          break;
        }
      }
    }
    public void modelCommitted(VersionedModelObject object) {

    }
    public void modelPromoted(VersionedModelObject object) {

    }
  }

  /**
   * Refreshes once if either the modified or the added set holds a Marketplace; the second set is
   * scanned only when the first has none.
   */
  public void receivedInboundModelChanges(Set<ModelObject> modified,
      Set<ModelObject> added) {
    if (hasInterestingChanges(modified) || hasInterestingChanges(added)) {
      updateOnUi();
    }
  }

  private boolean hasInterestingChanges(Set<ModelObject> objects) {
    for (ModelObject modelObject : objects) {
      if (modelObject instanceof Marketplace) {
        return true;
      }
    }
    return false;
  }

  /**
   * Callers may be off the UI thread, so the refresh is queued with asyncExec. The dispose check
   * comes before getDisplay is called on the group.
   */
  private void updateOnUi() {
    if( !group.isDisposed() ){
      group.getDisplay().asyncExec(new UpdateUiRunnable());
    }
  }

  private class UpdateUiRunnable implements Runnable {
    public void run() {
      // Checked again because the group can be disposed between the refresh being queued and it
      // running.
      if (group.isDisposed()) {
        return;
      }
      modelChanged();
    }
  }
}

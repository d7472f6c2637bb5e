/*
 * Builds the detail page for one marketplace inside a parent page stack: a title section above a
 * tab folder with Overview and Marketplace Catalog tabs. setModelObject hands the chosen
 * marketplace to the page itself and then to every tab container. The page listens for inbound
 * model changes from DeliveryDataService: it registers in the constructor and unregisters on
 * dispose. When a changed marketplace is the one this page shows while on top of the stack, the
 * stack returns to the marketplaces list.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Details page for marketplaces
 * 
 * 
 */
public class MarketplaceDetailsPage extends StackChildDetailsPage<Marketplace>
    implements IInboundModelObjectsListener {

  /**
   * Keys for setSelectedTab; no tab is created for UNMANAGED, so selecting it has no effect.
   */
  public static enum Tab {
    OVERVIEW, CATALOG, UNMANAGED
  }

  private TransComposite composite;

  private CTabFolder tabFolder;
  /**
   * Holds each tab container added by createTabItem so setModelObject can reach them all; as a
   * HashSet it visits them in no fixed order.
   */
  protected Set<ModelObjectSectionContainer> modelObjectSectionContainers = new HashSet<ModelObjectSectionContainer>();
  protected Map<Tab, CTabItem> tabs = new HashMap<Tab, CTabItem>();
  /**
   * Used to find which page is on top and to switch back to the list when the shown marketplace
   * changes.
   */
  private final StackParentDetailsPage<Marketplace> stackParent;

  /**
   * C'tor
   * 
   * @param parent
   * @param dashboard
   * @param myParent
   */
  public MarketplaceDetailsPage(Composite parent, IAdminDashboard dashboard,
      StackParentDetailsPage<Marketplace> myParent) {
    super("marketplacedetails", parent, dashboard, myParent);
    this.stackParent = myParent;
    DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
    // Without this removal, the service would keep calling a disposed page.
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        DeliveryDataService.getInstance().removeInboundModelObjectsListener(MarketplaceDetailsPage.this);
      }
    });
  }

  @Override
  public void createContents() {
    composite = new TransComposite("marketplacecomp", branding, this);
    GridLayout gl = GridLayoutUtil.toPageLayout(new GridLayout());
    composite.setLayout(gl);
    composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    MarketplaceTitleSection mts = new MarketplaceTitleSection(dashboard, stackedPage);
    addModelObjectSection(mts, composite);

    // tab folder with model object sections
    createTabFolder();

  }

  private void createTabFolder() {
    tabFolder = new CTabFolder(composite, SWT.BORDER | SWT.TOP);
    tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, branding));

    // tabs
    ModelObjectSectionContainer tp = new MarketplaceOverviewTabPage(this, tabFolder);
    createTabItem("Overview", Tab.OVERVIEW, tp);
    tp = new MarketplaceCatalogTabPage(this, tabFolder);
    createTabItem("Marketplace Catalog", Tab.CATALOG, tp);

    // Overview is created first, so it is index 0 and opens selected.
    tabFolder.setSelection(0);

  }

  /**
   * Shows the container's control in a new item, stores the item under its Tab key (a repeated key
   * replaces the earlier entry) and adds the container to the set that setModelObject feeds.
   */
  private CTabItem createTabItem(String label, Tab tab, ModelObjectSectionContainer page) {
    CTabItem ti = new CTabItem(tabFolder, SWT.NONE);
    ti.setText(label);
    ti.setControl(page.getControl());
    tabs.put(tab, ti);
    modelObjectSectionContainers.add(page);
    return ti;
  }

  public void setSelectedTab(Tab tab) {
    CTabItem ti = tabs.get(tab);
    if (ti == null)
      return;

    tabFolder.setSelection(ti);
  }

  @Override
  protected void setPageLayout() {
    GridLayout gl = GridLayoutUtil.toPageLayout(new GridLayout(1, false));
    setLayout(gl);
    setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
  }

  @Override
  public void setModelObject(Marketplace object) {
    // Sets the page's own model first, then that of each tab container.
    super.setModelObject(object);
    for (ModelObjectSectionContainer v : modelObjectSectionContainers) {
      v.setModelObject(object);
    }
  }

  @Override
  public void aboutToShow() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener#receivedInboundModelChanges(java.util.Set, java.util.Set)
   */
  public void receivedInboundModelChanges(final Set<ModelObject> createdObjects, final Set<ModelObject> changedObjects) {
    // Only changed objects are checked; created ones are ignored. The check is posted to the UI
    // thread with asyncExec because it reads and changes the page stack.
    List<Marketplace> marketplaces = new ArrayList<Marketplace>();
    containsInterestingObject(changedObjects, marketplaces);
    if (!marketplaces.isEmpty()) {
      for (Iterator<Marketplace> i = marketplaces.iterator(); i.hasNext();) {
        final Marketplace target = i.next();
        Display.getDefault().asyncExec(new Runnable() {

          public void run() {
            // The details page is looked up again in the parent stack. It counts only if it is the
            // stack's top control and holds this exact marketplace instance (reference
            // comparison); only then does the stack return to the marketplace list.
            StackChildDetailsPage<Marketplace> page = (StackChildDetailsPage<Marketplace>) stackParent.getPage(MarketplaceMasterPage.Page.MARKETPLACE_DETAILS);
            boolean top = (page != null && stackParent.getLayout().topControl == page);
            if (top) {
              MarketplaceDetailsPage activePage = (MarketplaceDetailsPage) page;
              if (activePage.getModelObject() == target) {
                stackParent.setTopPage(MarketplaceMasterPage.Page.MARKETPLACES);
              }
            }
          }

        });
        // The loop stops after scheduling the first marketplace from the changed set.
        break;
      }
    }

  }

  /**
   * Adds each Marketplace in the set to the list in the set's iteration order and skips other
   * objects; it returns nothing, so the caller tests the list.
   */
  private void containsInterestingObject(Set<ModelObject> objects, List<Marketplace> marketplaces) {
    for (ModelObject o : objects) {
      if (o instanceof Marketplace) {
        marketplaces.add((Marketplace) o);
      }
    }
  }

}

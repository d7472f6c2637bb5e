/*
 * Lays out the marketplace overview tab as two equal-width columns inside one composite. The left
 * column stacks the branding, used-in and other sections, and the right column stacks the
 * popular-software and metrics sections. Each section is registered through addTabSection with the
 * column composite it belongs to, and getControl exposes the outer composite.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarketplaceOverviewTabPage extends ModelObjectSectionContainer {
  private TransComposite composite;
  public MarketplaceOverviewTabPage(MarketplaceDetailsPage page, Composite parent) {
    super(page.getDashboard());
    // dashboard is the inherited field, usable here because super(page.getDashboard()) has already
    // run.
    composite = new TransComposite("overviewcomp", dashboard.getBranding(), parent);
    GridData layout = new GridData( GridData.FILL, GridData.FILL, true, true);
    composite.setLayoutData(layout);
    // GridLayout(2, true) makes two equal columns. The left and right composites fill them in the
    // order they are created.
    composite.setLayout( GridLayoutUtil.toTabLayout( new GridLayout(2, true)));
    
    TransComposite topLeftComposite = new TransComposite("overviewleft", dashboard.getBranding(), composite);
    topLeftComposite.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true));
    topLeftComposite.setLayout( GridLayoutUtil.toPageLayout(new GridLayout()));
    addTabSection(new MarketplaceOverviewBrandingSection(dashboard), topLeftComposite);
    addTabSection(new MarketplaceOverviewUsedInSection(dashboard), topLeftComposite);
    addTabSection(new MarketplaceOverviewOthersSection(dashboard), topLeftComposite);
    
    TransComposite topRightComposite = new TransComposite("overviewright", dashboard.getBranding(), composite);
    topRightComposite.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true));
    topRightComposite.setLayout( GridLayoutUtil.toPageLayout(new GridLayout()));
    addTabSection(new MarketplaceOverviewPopularSection(dashboard), topRightComposite);
    addTabSection(new MarketplaceOverviewMetricsSection(dashboard), topRightComposite);
  }
  
  @Override
  public Control getControl() {
    return composite;
  }
}

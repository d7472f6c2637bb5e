/*
 * Stacks two pages in one area: the marketplace list and a single marketplace's details, each
 * keyed by a Page constant. createStackedPages builds and registers both pages, wires the list's
 * open event to switch to details, and returns the list page. selectAndReveal routes a Marketplace
 * or an OpenMarketplaceDetailsTab to the details page and anything else back to the list.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.model.OpenMarketplaceDetailsTab;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.IShowGetPacks;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MarketplaceMasterPage extends StackParentDetailsPage<Marketplace> implements IShowGetPacks {
	
	/**
	 * Keys used with registerStackPage, getPage and setTopPage to name each stacked page.
	 */
	public enum Page {
		MARKETPLACES,
		MARKETPLACE_DETAILS
	}
	
	/**
	 * Held so aboutToShow can forward to it. It stays null until createStackedPages runs.
	 */
	private MarketplaceDetailsPage detailsPage;
	
	public MarketplaceMasterPage(Composite mainSection, IAdminDashboard dashboard) {
		super("marketplacemaster", mainSection, dashboard); //$NON-NLS-1$
	}

	@Override
	protected ConsoleDetailsPage createStackedPages(Composite mainSection) {
		MarketplacesPage page = new MarketplacesPage(mainSection, dashboard, this);
		page.createControl();
		registerStackPage(Page.MARKETPLACES, page);
		// Opening a marketplace in the list brings the MARKETPLACE_DETAILS page to the top.
		page.addOpenListener(new SetPageOpenListener<Marketplace>(Page.MARKETPLACE_DETAILS, this));
		
		detailsPage = new MarketplaceDetailsPage(mainSection, dashboard, this);
		detailsPage.createControl();
		registerStackPage(Page.MARKETPLACE_DETAILS, detailsPage);
		
		setAutomationRootID("marketplace"); //$NON-NLS-1$
		
		return page;
	}

	@Override
	public void selectAndReveal(Object object) {
		if (object instanceof Marketplace) {
			Marketplace marketplace = (Marketplace) object;
			MarketplaceDetailsPage page = (MarketplaceDetailsPage) getPage(Page.MARKETPLACE_DETAILS);
			page.setModelObject(marketplace);
			setTopPage(Page.MARKETPLACE_DETAILS);
		} else if (object instanceof OpenMarketplaceDetailsTab) {
			OpenMarketplaceDetailsTab openEntry = (OpenMarketplaceDetailsTab) object;
			MarketplaceDetailsPage page = (MarketplaceDetailsPage) getPage(Page.MARKETPLACE_DETAILS);
			// The model is set before the page is raised, and the tab is chosen only once the
			// details page is on top.
			page.setModelObject(openEntry.getMarketplace());
			setTopPage(Page.MARKETPLACE_DETAILS);
			page.setSelectedTab(openEntry.getTab());
		}
		else {
			// Any other object, including null, falls back to the marketplace list.
			setTopPage(Page.MARKETPLACES);
		}
	}
	
	protected void setPageLayout() {
		GridLayout layout = GridLayoutUtil.toPageLayout(new GridLayout(1, false));
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	@Override
	public void aboutToShow() {
		// Only the details page is notified. The null check covers calls made before the stacked
		// pages are created.
		if(detailsPage!=null) detailsPage.aboutToShow();
	}
}

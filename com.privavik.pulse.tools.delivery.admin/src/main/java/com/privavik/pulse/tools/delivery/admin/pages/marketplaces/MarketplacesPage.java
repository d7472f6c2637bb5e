/*
 * The details page for secure marketplaces, laid out as two equal-width columns. The left column
 * holds the marketplace list and license usage, and the right column holds a preview of the
 * selected marketplace and overall usage. createContents wires the list's selection to the preview
 * and then selects the first row, so the preview opens already filled. Open listeners are
 * forwarded to the list section, which exists only after createContents has run.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.IShowGetPacks;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MarketplacesPage extends StackChildDetailsPage<Marketplace> implements IShowGetPacks {
	private MarketplacesSection marketplacesSection;
	private MarketplaceLicenseUsageSection  licenseUsageSection;
	private MarketplaceOverallUsageSection overallUsageSection;

	public MarketplacesPage( Composite parent, IAdminDashboard dashboard, StackParentDetailsPage<Marketplace> masterPage ) {
		super( "marketplacespage", parent, dashboard, masterPage );
	}
	
	/**
	 * Spans both columns of the two-column grid set in setPageLayout, so the title runs across the
	 * full page width.
	 */
	protected int getTitleColumnSpan() {
		return 2;
	}	
	
	protected void setPageLayout() {
		// The true flag makes both columns the same width whatever their contents.
		setLayout( GridLayoutUtil.toPageLayout(new GridLayout( 2, true )) );		
	}
		
	public void createContents() {
		// Each side is its own single-column composite filling half the page, and sections stack
		// vertically inside it in the order they are created.
		TransComposite leftComposite = new TransComposite( "marketplacesleft", this.branding, this, SWT.NONE );
		leftComposite.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );		
		leftComposite.setLayout( GridLayoutUtil.toNoMarginLayout(new GridLayout(1,true)) );
		marketplacesSection = new MarketplacesSection( leftComposite, this.branding, this.dashboard );
		addSection( marketplacesSection );
		
		licenseUsageSection = new MarketplaceLicenseUsageSection( leftComposite, this.branding, this.dashboard );
		addSection( licenseUsageSection );
		
		TransComposite rightComposite = new TransComposite( "marketplacesright", this.branding, this, SWT.NONE );
		rightComposite.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );		
		rightComposite.setLayout( GridLayoutUtil.toNoMarginLayout(new GridLayout(1,true)) );
		
		MarketplaceSelectedPreviewSection previewSection = new MarketplaceSelectedPreviewSection( rightComposite, this.branding, this.dashboard );
		addSection( previewSection );
		// The preview must be registered before selectFirst at the end, or the initial selection
		// would never reach it.
		this.marketplacesSection.addSelectionChangedListener(previewSection);
		
		overallUsageSection = new MarketplaceOverallUsageSection(rightComposite, this.branding, this.dashboard );
		addSection( overallUsageSection );

		// Does nothing when there are no marketplaces, and the preview then stays empty.
		this.marketplacesSection.selectFirst();
	}

	@Override
	public String getPageTitle() {
		return "Secure Marketplaces";
	}
	
	public String getPageMessage() {
		return "Catalog software into marketplaces for sharing with your users.";
	}

	@Override
	public Image getPageImage() {
		// TITLE_IMAGE_SIZE is inherited, and the icon key comes from the dashboard configuration.
		return Activator.getImage( TITLE_IMAGE_SIZE, getConfiguration().get(MarketplaceKeys.MARKETPLACE_ICON_64) );
	}	
	
	public boolean setParent( Composite parent ) {
		return super.setParent(parent);
	}
	
	/**
	 * marketplacesSection is assigned in createContents, so calling this any earlier throws a
	 * NullPointerException.
	 */
	public void addOpenListener(IOpenListener listener) {
		marketplacesSection.addOpenListener(listener);
	}
}

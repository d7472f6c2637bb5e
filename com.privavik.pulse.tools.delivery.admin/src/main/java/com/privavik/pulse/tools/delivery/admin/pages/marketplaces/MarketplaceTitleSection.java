/*
 * Builds the header of a marketplace details page. The top row holds a 64x64 image, a large title
 * and the get-packs button. Below the title, a "back to Secure Marketplaces" link switches the
 * stacked page to the marketplace list. doCreateControls creates the widgets with a loading
 * message as the title. modelChanged fills in the image and name from the current marketplace's
 * branding and relays the header out. modelUpdated reruns that only for branding changes, and both
 * rely on the labels created in doCreateControls.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceBranding;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.SetPageSelectionListener;
import com.privavik.pulse.tools.delivery.admin.pages.StackParentDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.GetPacksService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarketplaceTitleSection extends
		ConsoleVersionedModelObjectSection<Marketplace> {

	private TransComposite composite;
	private TransLabel imageLabel;
	private TransLabel titleLabel;
	private TransHyperlink returnLink;
	/**
	 * The page that the return link switches back to the marketplace list.
	 */
	private StackParentDetailsPage<? extends ModelObject> stackedPage;

	public MarketplaceTitleSection(IAdminDashboard dashboard,
			StackParentDetailsPage<? extends ModelObject> stackedPage) {
		super(dashboard);
		this.stackedPage = stackedPage;
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		GetPacksService getpacks = GetPacksService.getInstance();
		composite = new TransComposite("titlesection", getDashboard()
				.getBranding(), parent);
		// The grid gets a third column only when installing packs is enabled; injectGetPacksButton
		// is called either way.
		GridLayout gl = new GridLayout(getpacks.isInstallPackDisabled() ? 2 : 3, false);
		gl = GridLayoutUtil.toPageLayout(gl);
		gl.verticalSpacing = 0;
		composite.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessVerticalSpace = false;
		// The fixed height matches the 64x64 image and is the base for the title indent below.
		gd.heightHint = 64;
		composite.setLayoutData(gd);
		
		imageLabel = new TransLabel(getDashboard().getBranding(), composite);
		gd = new GridData();
		gd.horizontalAlignment = SWT.LEFT;
		gd.verticalAlignment = SWT.CENTER;
		// Spanning two rows keeps the image beside both the title row and the link row.
		gd.verticalSpan = 2;
		imageLabel.setLayoutData(gd);

		titleLabel = new TransLabel(getDashboard().getBranding(), composite);
		getDashboard().getToolkit().growFont(titleLabel, 10);
		GC gc = new GC(titleLabel);
		FontMetrics fm = gc.getFontMetrics();
		int height = fm.getHeight();
		gd = new GridData();
		gd.horizontalAlignment = SWT.LEFT;
		gd.verticalAlignment = SWT.BOTTOM;
		gd.grabExcessHorizontalSpace = true;
		// The indent centres the grown font's line height within the 64-pixel header; a height of
		// 30 gives (64 - 30) / 2 = 17. The division is integer, and a font taller than 64 gives a
		// negative indent.
		int indent = new Integer((64 - height) / 2).intValue();
		gd.verticalIndent = indent;
		titleLabel.setLayoutData(gd);
		titleLabel.setCropEnabled(true);
		// The GC is used only to measure the font and is disposed right after, since it holds a
		// native resource.
		gc.dispose();
		titleLabel.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.TITLE_LOADING_MESSAGE));

		// Children fill grid cells in creation order, so the button follows the title and the link
		// composite comes after it.
		getpacks.injectGetPacksButton(composite, getDashboard());

		// Link back to the list of marketplaces
		final TransComposite linkComposite = new TransComposite(
				"backtomarketplace",
				getDashboard().getBranding(), composite);
		GridLayout multiLayout = GridLayoutUtil
				.toNoMarginLayout(new GridLayout(2, false));
		multiLayout.horizontalSpacing = 2;
		linkComposite.setLayout(multiLayout);
		linkComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		TransLabel label = new TransLabel(getDashboard().getBranding(),
				linkComposite);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		label.setText("back to");
		returnLink = new TransHyperlink("allmarkets",
				getDashboard().getBranding(), linkComposite);
		returnLink.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		returnLink.setUnderlined(true);
		// Selecting the link sets the stacked page to the MARKETPLACES page.
		returnLink
				.addSelectionListener(new SetPageSelectionListener(
						MarketplaceMasterPage.Page.MARKETPLACES, stackedPage));
		returnLink.setText("Secure Marketplaces");

		return composite;
	}

	@Override
	protected void modelChanged() {
		Image image;
		// If the branding has no images, the configured default marketplace icon is used instead.
		if (getModelObject().getBranding().getImages() != null) {
			image = Activator.getImage(ImageSize.SIZE_64x64, getModelObject().getBranding());
		} else {
			image = Activator.getImage(ImageSize.SIZE_64x64, getDashboard()
				.getConfiguration().get(MarketplaceKeys.MARKETPLACE_ICON_64));
		}
		imageLabel.setImage(image);
		titleLabel.setText(getModelObject().getBranding().getName());
		// A new layout is needed so the new image and the new title text are sized again.
		composite.layout();
	}

	/**
	 * modelChanged runs once for each MarketplaceBranding in the array, so repeated entries redraw
	 * repeatedly; an array without one changes nothing.
	 */
	@Override
	protected void modelUpdated(ModelObject... modifiedObjects) {
		// check if branding has changed, otherwise we're not interested
		for (ModelObject modifiedObject : modifiedObjects) {
			if (modifiedObject instanceof MarketplaceBranding) {
				modelChanged();
			}
		}

	}

}

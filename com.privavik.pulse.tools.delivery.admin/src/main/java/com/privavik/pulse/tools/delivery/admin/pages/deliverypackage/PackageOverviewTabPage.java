/*
 * Builds a delivery package's overview tab as two columns of sections. The left column holds the
 * branding overview and imagery sections, and the right column holds the top-right section and the
 * status section. Each section goes through addTabSection into its column composite, in the order
 * shown, which is also its top-to-bottom order. The top-right section listens to the principal
 * delivery packages until the outer composite is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageOverviewTabPage extends ModelObjectSectionContainer {

	private TransComposite composite;

	/**
	 * Defaults to an editable branding overview.
	 */
	public PackageOverviewTabPage(final PackageDetailsPage page, Composite composite) {
		this( page, composite, true );
	}

	public PackageOverviewTabPage(final PackageDetailsPage page, Composite composite, boolean editable) {
		super(page.getDashboard());
		this.composite = new TransComposite("overviewcomp", dashboard.getBranding(), composite);
		this.composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two equal-width columns, filled in order by the left and right composites below.
		this.composite.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));

		final TransComposite left = new TransComposite("overviewleft", dashboard.getBranding(), this.composite);
		left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		left.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));

		// LEFT COLUMN
		{
			// Goes through the overridable factory so a subclass can supply its own branding
			// section; the editable flag from the constructor is passed on unchanged.
			PackageBrandingOverviewSection overviewSection = createBrandingOverviewSection(editable);
			addTabSection(overviewSection, left);

			final PackageImagerySection imagerySection = new PackageImagerySection(dashboard);
			addTabSection(imagerySection, left);

		}

		// RIGHT COLUMN
		final TransComposite right = new TransComposite("overviewright", dashboard.getBranding(), this.composite);
		right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		right.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));

		// The page itself is passed in because the top-right section adds its stacked capabilities
		// and delegation sections through this page's addTabSection.
		final PackageOverviewTopRightSection topRightSection = new PackageOverviewTopRightSection(dashboard, this);
		// Registered so the top-right section can switch its stacked view when the set of
		// principal delivery packages changes.
		AdminConsoleRoot.getRoot().getPrincipalDeliveryPackages().addImmutableModelObjectListener(topRightSection);
		// Removal is tied to disposal of the outer composite, so the root's package list stops
		// notifying the section once this tab's widgets are gone.
		this.composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().getPrincipalDeliveryPackages().removeImmutableModelObjectListener(topRightSection);
			}
		});
		addTabSection(topRightSection, right);

		final PackageStatusSection statusSection = new PackageStatusSection(dashboard);
		addTabSection(statusSection, right);

	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialised.
	 */
	protected PackageBrandingOverviewSection createBrandingOverviewSection(boolean editable) {
		return new PackageBrandingOverviewSection(dashboard, editable);
	}

	/**
	 * Returns the outer composite holding both columns, not either column.
	 */
	@Override
	public Control getControl() {
		return composite;
	}
}

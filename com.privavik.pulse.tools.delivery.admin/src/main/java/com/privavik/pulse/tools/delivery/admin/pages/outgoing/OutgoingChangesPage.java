/*
 * Shows the locally modified items as a dashboard tab page. createContents builds a two-column
 * composite with the change list on the left and a details section on the right, then binds the
 * details to the list's selection. Reveal requests from the dashboard go straight to the list
 * section. canReveal, selectModelObject and getControl all use fields that createContents assigns,
 * so they must come after it.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OutgoingChangesPage extends AbstractOutgoingChangesTabPage {

	/**
	 * Root control of the page, returned by getControl; null until createContents runs.
	 */
	private TransComposite composite;

	private OutgoingChangesSection outgoingChangesSection;

	public OutgoingChangesPage(IAdminDashboard dashboard, Composite parent) {
		super("outgoingchanges", parent, dashboard);
	}

	@Override
	public Control getControl() {
		return composite;
	}

	@Override
	public String getPageTitle() {
		return "Modified Locally";
	}

	@Override
	public Image getPageImage() {
		return Activator.getImage(TITLE_IMAGE_SIZE, getConfiguration().get(
				OutgoingChangesKeys.PAGE_COMMIT_IMAGE));
	}

	@Override
	public String getPageMessage() {
		return "Review items you have changed locally to commit and eventually promote.";
	}

	@Override
	protected void setPageLayout() {
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(1, false)));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	@Override
	public boolean canReveal(VersionedModelObject modelObject) {
		return outgoingChangesSection.hasChangesFor(modelObject);
	}

	@Override
	public void selectModelObject(VersionedModelObject modelObject) {
		outgoingChangesSection.selectModelObject(modelObject);
	}

	@Override
	public void createContents() {
		composite = new TransComposite("outgoingchangescomp", dashboard.getBranding(), this);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The true flag makes both columns equal width, so the list and the details each get half
		// the page.
		composite.setLayout(GridLayoutUtil
				.toNoMarginLayout(new GridLayout(2, true)));

		outgoingChangesSection = new OutgoingChangesSection(dashboard);
		// Added before the details section so that it fills the first, left-hand column.
		addSection(outgoingChangesSection, composite);

		OutgoingChangesDetailsSection detailsSection = new OutgoingChangesDetailsSection(
				dashboard);
		addSection(detailsSection, composite);

		// getSelectionProvider returns the section's table viewer, a field that stays null until
		// the section's doCreateControls has run.
		detailsSection.setSelectionProvider(outgoingChangesSection
				.getSelectionProvider());
	}

}

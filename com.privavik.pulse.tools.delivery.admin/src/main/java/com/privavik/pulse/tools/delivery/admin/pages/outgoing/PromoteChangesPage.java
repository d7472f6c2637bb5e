/*
 * Shows committed items ready for promotion as a dashboard tab page. createContents builds a
 * two-column composite with the promote list on the left and its details section on the right,
 * then binds the details to the list's selection. canReveal and selectModelObject hand dashboard
 * reveal requests to the promote section. Like getControl, they depend on fields set in
 * createContents.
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

public class PromoteChangesPage extends AbstractOutgoingChangesTabPage {

	/**
	 * Root control of the page; null until createContents runs.
	 */
	private TransComposite composite;

	private OutgoingPromoteSection promoteSection;

	public PromoteChangesPage(IAdminDashboard dashboard, Composite parent) {
		super("promotechanges", parent, dashboard);
	}

	@Override
	public Control getControl() {
		return composite;
	}

	@Override
	public String getPageTitle() {
		return "Promotable Items";
	}

	@Override
	public Image getPageImage() {
		return Activator.getImage(TITLE_IMAGE_SIZE, getConfiguration().get(
				OutgoingChangesKeys.PAGE_PROMOTE_IMAGE));
	}

	@Override
	public String getPageMessage() {
		return "Review items that have been committed and are ready to be " +
				"promoted.";
	}

	@Override
	protected void setPageLayout() {
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(1, false)));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	@Override
	public boolean canReveal(VersionedModelObject modelObject) {
		return promoteSection.hasChangesFor(modelObject);
	}

	@Override
	public void selectModelObject(VersionedModelObject modelObject) {
		promoteSection.selectModelObject(modelObject);
	}

	@Override
	public void createContents() {
		composite = new TransComposite("promotechangescomp", dashboard.getBranding(), this);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Equal-width columns give the list and the details half the page each.
		composite.setLayout(GridLayoutUtil
				.toNoMarginLayout(new GridLayout(2, true)));

		promoteSection = new OutgoingPromoteSection(dashboard);
		// Added first so that it occupies the left column.
		addSection(promoteSection, composite);

		OutgoingPromoteDetailsSection detailsSection = new OutgoingPromoteDetailsSection(
				dashboard);
		addSection(detailsSection, composite);

		// getSelectionProvider hands over the promote table viewer, the same one that canReveal
		// and selectModelObject work through.
		detailsSection.setSelectionProvider(promoteSection
				.getSelectionProvider());
	}

}

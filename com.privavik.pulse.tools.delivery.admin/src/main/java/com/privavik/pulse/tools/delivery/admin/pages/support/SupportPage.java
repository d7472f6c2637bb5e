/*
 * Builds a user-assistance page of the admin console from three sections placed on one two-column
 * body. The history and history-details sections are built first so that the selection listeners
 * can hold both of them. The support section gets a bundle listener over that same pair. Only the
 * support section is registered with the page through addSection, and its checks are reset before
 * each showing.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.UserAssistanceAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SupportPage extends ConsoleDetailsPage {

	private TransComposite body;

	private SupportSection supportSection;

	private SupportHistoryDetailsSection supportHistoryDetails;

	private SupportHistorySection supportHistorySection;

	public SupportPage(Composite parent, IAdminDashboard dashboard) {
		super("support-page", parent, dashboard);
	}

	@Override
	public void createContents() {

		ITransBrandingProvider branding = this.dashboard.getBranding();

		this.body = new TransComposite("userstabbody", branding, this);

		// Access control is set on the body before any section creates controls on it.
		body.setAccessControl(new UserAssistanceAccessControl());

		// lay out the body in two columns
		body.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false)));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Both history sections must exist before either listener below is built, because each
		// listener takes them as constructor arguments.
		this.supportHistoryDetails = new SupportHistoryDetailsSection(this.dashboard);
		this.supportHistorySection = new SupportHistorySection(this.dashboard);
		this.supportHistorySection
				.setHistoryListener(new SupportHistorySelectionListener(this.supportHistorySection, this.supportHistoryDetails));

		this.supportSection = new SupportSection(this.dashboard, new SupportBundleSelectionListener(this.supportHistoryDetails,
				this.supportHistorySection));

		// createControls is called on the shared body in the order support, history, details.
		this.supportSection.createControls(body);
		this.addSection(this.supportSection);

		this.supportHistorySection.createControls(body);

		this.supportHistoryDetails.createControls(body);

	}

	@Override
	protected void setPageLayout() {
		// The page itself has one column holding the body, and the body splits into two columns.
		this.setLayout(GridLayoutUtil.toPageLayout(new GridLayout(1, false)));
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	@Override
	public String getPageMessage() {
		return "Provide your users assistance by investigating their issues.";
	}

	@Override
	public String getPageTitle() {
		return "User Assistance";
	}

	@Override
	public Image getPageImage() {
		return Activator.getImage(ConsoleDetailsPage.TITLE_IMAGE_SIZE,
				getConfiguration().get(SupportKeys.SUPPORT_PAGE_IMAGE));
	}

	@Override
	public void aboutToShow() {
		// supportSection stays null until createContents runs, so showing the page before then
		// skips the reset.
		if (this.supportSection != null)
			this.supportSection.resetChecks();
	}
}

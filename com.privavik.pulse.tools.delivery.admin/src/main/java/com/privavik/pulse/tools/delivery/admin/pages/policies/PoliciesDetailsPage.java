/*
 * Base for a console page that shows a table of policies beside a usage section and a details
 * section, in a three-column grid of equal-width columns. createContents asks the subclass for its
 * master section, adds it to the page, and then passes it to the usage and details factories so
 * each can listen to its row selection. selectAndReveal later sends navigation requests to that
 * same section.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.tools.delivery.admin.model.FirstObjectAvailable;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class PoliciesDetailsPage extends ConsoleDetailsPage {

	private PoliciesMasterSection masterSection;

	public PoliciesDetailsPage(Composite parent, IAdminDashboard dashboard) {
		super("policiesdetails", parent, dashboard);
	}

	public void setPageLayout() {
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(3, true)));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 400;
		setLayoutData(gd);
	}

	@Override
	protected int getTitleColumnSpan() {
		return 3;
	}

	public void createContents() {
		masterSection = getMasterSection();
		addSection(masterSection);
		createUsageSection(masterSection);
		createDetailsSection(masterSection);
	}

	public void selectAndReveal(Object of) {
		// A null target or a FirstObjectAvailable marker selects the first row, and any other
		// object is selected as given. createContents must run first, because masterSection stays
		// null until then.
		if ((of instanceof FirstObjectAvailable) || (of == null)) {
			masterSection.selectFirst();
		} else {
			masterSection.setSelection(of);
		}
	}

	protected abstract String getMasterGroupLabel();

	protected abstract String getUsageGroupLabel();

	protected abstract void createUsageSection(PoliciesMasterSection masterSection);

	protected abstract void createDetailsSection(PoliciesMasterSection masterSection);

	protected abstract PoliciesMasterSection getMasterSection();
}

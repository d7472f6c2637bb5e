package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The system-wide licenses, one row per license group (an ungrouped license is a group of its
 * own), with the action that uploads a new licence file. Selecting a row shows its usage in the
 * usage section.
 */
public class SystemLicensesSection {

	private final IAdminDashboard dashboard;
	private TransGroup group;
	private TransTableViewer licensesViewer;

	public SystemLicensesSection(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	public Control createControls(Composite parent) {
		group = new TransGroup("systemlicensesgroup", dashboard.getBranding(), parent); //$NON-NLS-1$
		group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 40;
		group.setLayoutData(gd);
		group.setText(dashboard.getConfiguration().get(SystemKeys.SYSTEM_WIDE_LICENSES_SECTION));
		group.addAction(new AddLicenseAction(dashboard, group));

		licensesViewer = new LicenseGroupsVisualization(dashboard, true).createViewer(group);
		licensesViewer.setContentProvider(new LicenseGroupsContentProvider());
		licensesViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		licensesViewer.getTable().setBackgroundContributor(group);
		return group;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		licensesViewer.addSelectionChangedListener(listener);
	}

	/**
	 * Lists the licenses that the console's copy of the server model holds now.
	 */
	public void populate() {
		licensesViewer.setInput(AdminConsoleRoot.getRoot());
		licensesViewer.refresh();
	}
}

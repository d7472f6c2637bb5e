/*
 * Shows a fixed five-row table of system-wide marketplace install and usage figures inside a
 * titled group. The constructor builds the group and a two-column table viewer, then calls
 * updateLicenseUsage once. That method reads the global marketplace metrics entity, turns its
 * install, usage and all-time values into name/value rows, and hands the list to the viewer
 * through the display's async queue. setMasterNode is empty and updateLicenseUsage has no other
 * caller here, so the rows reflect the metrics as they were when the section was built.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class MarketplaceLicenseUsageSection implements IDetailsSection {

	private TransGroup group;

	private TransTableViewer metricsViewer;

	public MarketplaceLicenseUsageSection(Composite parent, ITransBrandingProvider brandingProvider,
			IAdminDashboard dashboard) {

		group = new TransGroup("licenseusagegroup",brandingProvider, parent); //$NON-NLS-1$
		GridLayout g = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		group.setLayout(g);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
		// A fixed preferred height of 200 pixels. With SWT.TOP and no vertical grab, the group
		// keeps this height instead of stretching.
		gd.heightHint = 200;
		group.setLayoutData(gd);
		group.setText("Overall License Usage");

		// MarketplaceMetricVisualization supplies the columns and cell text. ArrayContentProvider
		// lets setInput take the plain List of MarketplaceMetric rows built below.
		metricsViewer = new MarketplaceMetricVisualization(dashboard.getBranding()).createViewer(group);
		metricsViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		metricsViewer.setContentProvider(new ArrayContentProvider());

		// This must come after the viewer and content provider exist, because updateLicenseUsage
		// reads the table's display and queues setInput on the viewer.
		updateLicenseUsage();
	}

	public Control getControl() {
		return group;
	}

	@Override
	public void setMasterNode(AbstractMasterNode masterNode) {
	}

	private void updateLicenseUsage() {
		// The list is filled on the calling thread and then captured by the Runnable below. It
		// must be final so the anonymous class can reference it.
		final List metrics = new ArrayList();
		GlobalMetricsEntity mE = AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.GLOBAL_MARKETPLACE,
				"system-wide"); //$NON-NLS-1$
		
		// When the entity is missing, the else branch adds placeholder rows with the same labels
		// in the same order, so the table always has five rows.
		if (mE != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat();

			GlobalMetricsEntityValue installV = mE.getValue(GlobalMetricsEntityValueType.INSTALL);
			GlobalMetricsEntityValue usageV = mE.getValue(GlobalMetricsEntityValueType.USAGE);
			GlobalMetricsEntityValue installAllTimeV = mE.getValue(GlobalMetricsEntityValueType.INSTALL_ALLTIME);

			// Both timestamps come only from the all-time install value. If that value is missing
			// they become 0, which the rows below show as "-".
			long first = installAllTimeV == null ? 0 : installAllTimeV.getFirst();
			long last = installAllTimeV == null ? 0 : installAllTimeV.getLast();

			// Each missing value counts as zero systems rather than hiding its row.
			int installCount = installV == null ? 0 : installV.getCount();
			int alltimeCount = installAllTimeV == null ? 0 : installAllTimeV.getCount();
			int usageCount = usageV == null ? 0 : usageV.getCount();

			// The timestamps are treated as epoch milliseconds and formatted with the
			// default-locale SimpleDateFormat pattern. A value of 0 or less shows "-".
			metrics.add(new MarketplaceMetric("First software install on", first > 0 ? dateFormat.format(new Date(first)) : "-")); //$NON-NLS-1$ //$NON-NLS-2$
			metrics.add(new MarketplaceMetric("Latest software install on", last > 0 ? dateFormat.format(new Date(last)) : "-")); //$NON-NLS-1$ //$NON-NLS-2$
			metrics.add(new MarketplaceMetric("Software installs; last 30 days", format(installCount))); //$NON-NLS-1$
			metrics.add(new MarketplaceMetric("Software usage; last 30 days", format(usageCount))); //$NON-NLS-1$
			metrics.add(new MarketplaceMetric("All-time installations", format(alltimeCount))); //$NON-NLS-1$

		} else {
			metrics.add(new MarketplaceMetric("First software install on", "-")); //$NON-NLS-1$ //$NON-NLS-2$
			metrics.add(new MarketplaceMetric("Latest software install on", "-")); //$NON-NLS-1$ //$NON-NLS-2$
			// This is the same text that format(0) produces for a present entity with no counts.
			metrics.add(new MarketplaceMetric("Software installs; last 30 days", "0 systems")); //$NON-NLS-1$
			metrics.add(new MarketplaceMetric("Software usage; last 30 days", "0 systems")); //$NON-NLS-1$
			metrics.add(new MarketplaceMetric("All-time installations", "0 systems")); //$NON-NLS-1$
		}

		// asyncExec queues setInput for the UI thread and returns without waiting. If the display
		// is null or disposed, the rows are built but never shown.
		Display display = metricsViewer.getTable().getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				public void run() {
					metricsViewer.setInput(metrics);
				}
			});
		}

	}

	private String format(int count) {
		// Picks singular or plural. For example, 1 gives "1 system", 0 gives "0 systems" and 12
		// gives "12 systems".
		return count == 1 ? "1 system" : count + " systems"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}

/*
 * Shows the commit history of the current delivery package in a table, newest version first.
 * doCreateControls builds the group and table and subscribes to outgoing-change events until the
 * group is disposed. Model changes and those events all lead to getHistory, which fetches the
 * history on the calling thread and then updates the table on the UI thread. The package, history
 * and previously displayed package fields are shared between those calls and the posted runnable,
 * which uses them to skip refreshes that would show the same content.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

public class PackageHistoryVersionsSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IOutgoingChangesListener {

	public TransTableViewer versionsTable;
	private IAdminDashboard dashboard;
	private DeliveryPackage deliveryPackage;
	/**
	 * Package whose history is currently the table input, compared by reference to detect a
	 * package switch; reset to null when the table is cleared.
	 */
	private DeliveryPackage previouslyDisplayedPackage;
	/**
	 * Written by each fetch and read later by the posted runnable, so a newer fetch can replace it
	 * before an earlier runnable runs.
	 */
	private History history;

	public PackageHistoryVersionsSection(IAdminDashboard dashboard) {
		super(dashboard);
		this.dashboard = dashboard;
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		TransGroup group = new TransGroup("versionsgroup", getDashboard()
				.getBranding(), parent);
		// Spans two columns of the parent grid and grabs extra space both ways; the height hint
		// keeps the group at least 100 pixels tall.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gridData.heightHint = 100;
		group.setLayoutData(gridData);
		GridLayout gl = new GridLayout();
		group.setLayout(GridLayoutUtil.toGroupWithTableLayout(gl));
		group.setText(dashboard.getConfiguration().get(PackageDetailsKeys.HISTORY_VERSION_GROUP));
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_timeline_history));

		versionsTable = new PackageHistoryVersionVisualization(getDashboard()
				.getBranding()).createViewer(group);
		versionsTable.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		versionsTable.setContentProvider(new PackageHistoryVersionContentProvider());

		// add listener to outgoing changes so that history will be checked
		// after changes are applied
		AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
		// Detaching on dispose stops the root from calling back into a section whose table no
		// longer exists.
		group.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeOutgoingChangesListener(
						PackageHistoryVersionsSection.this);
			}
		});

		return group;
	}

	private void getHistory() {
		if (this.deliveryPackage == null) {
			return;
		}

		this.history = DeliveryDataService.getInstance()
				.getVersionHistoryFor(this.deliveryPackage);

		// SWT widgets may only be changed on the UI thread, so the table update is posted with
		// asyncExec and runs after this method returns.
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {

				if (versionsTable.getContentProvider() == null) {
					// disposed
					return;
				}
				// A null or empty history falls through to clearing the table.
				if (history != null && history.getVersions() != null
						&& !history.getVersions().isEmpty()) {
					// update table only when needed
					boolean refreshNeeded = false;
					if (previouslyDisplayedPackage != deliveryPackage) {
						// new package, need to refresh table
						refreshNeeded = true;
					} else {
						// see if the latest commit in the currently displayed
						// history matches the latest commit
						// in the retrieved history
						History currentInput = (History) versionsTable
								.getInput();
						if (currentInput != null) {
							Commit currentLatestCommit = currentInput
									.getLatestCommit();
							Commit newLatestCommit = history.getLatestCommit();
							// Only the latest versions are compared: a displayed "1.2.0" against a
							// fetched "1.3.0" refreshes, while differences in older commits with
							// the same latest version do not.
							if (!currentLatestCommit.getVersion().equals(
									newLatestCommit.getVersion())) {
								refreshNeeded = true;
							}
						}
					}
					if (refreshNeeded) {
						versionsTable.setInput(history);
						previouslyDisplayedPackage = deliveryPackage;
						// Row 0 is the highest version under the descending compare below, so the
						// newest commit ends up selected.
						Object e = versionsTable.getElementAt(0);
						if (e != null) {
							versionsTable.setSelection(new StructuredSelection(
									e));
						}
					}
				} else {
					versionsTable.setInput(null);
					// Clearing this makes the next non-empty history count as a new package and
					// refresh.
					previouslyDisplayedPackage = null;
				}
			}
		});
	}

	@Override
	protected void modelUpdated(ModelObject... objects) {
		DeliveryPackage currentPackage = getModelObject();
		for (ModelObject mo : objects) {
			if (mo instanceof DeliveryPackage
					&& (currentPackage == null || ((DeliveryPackage) mo).getId()
							.equals(currentPackage.getId()))) {
				modelChanged();
			}
		}
	}

	@Override
	protected void modelChanged() {
		this.deliveryPackage = getModelObject();
		if (this.deliveryPackage != null) {
			getHistory();
		}
	}

	public void outgoingObjectsListChanged(Set<VersionedModelObject> changes) {
		getHistory();
	}

	/**
	 * Further edits to an object already outgoing do not change the committed history, so no
	 * reload happens.
	 */
	public void outgoingObjectUpdatedAgain(VersionedModelObject vmo) {
		// do nothing
	}

	/**
	 * Promotion changes the package's commit state, so the history is fetched again just as for
	 * outgoing changes.
	 */
	public void promotableObjectsListChanged(Set<VersionedModelObject> prom) {
		getHistory();
	}

	public TransTableViewer getViewer() {
		return versionsTable;
	}

	private enum PackageHistoryVersionsColumns {
		VERSION, WHEN, USER, SUMMARY
	}

	/**
	 * Maps each Commit to one row with a column per enum constant.
	 */
	private class PackageHistoryVersionVisualization extends
			TraditionalTransTableVisualization<Commit, PackageHistoryVersionsColumns> {

		public PackageHistoryVersionVisualization(
				ITransBrandingProvider brandingProvider) {
			super("packagehistoryversion", brandingProvider,
					PackageHistoryVersionsColumns.class);
		}

		@Override
		protected String getText(Commit c,
				PackageHistoryVersionsColumns column) {
			switch (column) {
			case VERSION:
				return c.getVersion();
			case WHEN:
				long lTime = c.getCommittedOn();
				// A committed time of 0 is treated as unknown and shown as an empty cell.
				if (lTime == 0)
					return ""; //$NON-NLS-1$
				try {
					Date history_date = new Date(lTime);
					// The date pattern comes from the dashboard configuration and a new formatter
					// is built for every cell.
					SimpleDateFormat dt = new SimpleDateFormat(getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_VERSION_WHEN_DATE_FORMAT));
					return dt.format(history_date);
				} catch (NumberFormatException ex) {
					return ""; //$NON-NLS-1$
				}
			case USER:
				return c.getUserId();
			case SUMMARY:
				return c.getComment();
			}
			return ""; //$NON-NLS-1$
		}

		@Override
		protected int compare(Commit mo1, Commit mo2) {
			// Arguments are swapped to sort descending, and OSGi Version compares numerically, so
			// "1.10.0" sorts above "1.9.0", unlike the text order used by the content provider.
			return new Version(mo2.getVersion()).compareTo(new Version(mo1
					.getVersion()));
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(
				PackageHistoryVersionsColumns column, TransTableViewer table) {
			// Every column gets the same tight-fit layout regardless of its content.
			return new TransColumnFitTightData();
		}

		@Override
		protected String getColumnHeader(PackageHistoryVersionsColumns column) {
			// Headers are looked up in the dashboard configuration, so their text follows the
			// configured keys.
			switch (column) {
			case VERSION:
				return dashboard.getConfiguration().get(PackageDetailsKeys.HISTORY_VERSION_HEADER);
			case WHEN:
				return dashboard.getConfiguration().get(PackageDetailsKeys.HISTORY_WHEN_HEADER);
			case USER:
				return dashboard.getConfiguration().get(PackageDetailsKeys.HISTORY_USER_HEADER);
			case SUMMARY:
				return dashboard.getConfiguration().get(PackageDetailsKeys.HISTORY_SUMMARY_HEADER);
			}
			return ""; //$NON-NLS-1$
		}

	}

}

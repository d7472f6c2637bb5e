/*
 * Shows what a package promotion changed, in a stacked area that switches between a change table
 * and a "No changes to display" label. createControls must run first, because it builds the stack,
 * the table and the label that updateChanges and the background jobs use. updateChanges picks the
 * case from the promotion: a missing or error status shows the label, version "1.0" lists that
 * version alone, and any other version is compared with the previous whole version. Each
 * comparison runs in an Eclipse Job that fetches versions from the server off the UI thread and
 * posts its result back with asyncExec, guarded by the shared requestId counter.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.DetailedChangesContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.DetailedChangesVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.DetailsComparator;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.VersionedChange;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.VersionedModelObjectDiffCalculator;

import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

public class PromotionChangesVisualization {
	/**
	 * NORMAL leaves the group's title alone; UPDATE_GROUP_TITLE makes each update also set the
	 * group text from the dashboard configuration to match the case being shown.
	 */
	public enum PromotionChangesDisplayMode {
		NORMAL, UPDATE_GROUP_TITLE
	}

	private final IAdminDashboard dashboard;
	private final PromotionChangesDisplayMode mode;

	private StackLayout stackLayout;
	private TransComposite stackComposite;
	private TransTableViewer changesTable;
	private TransComposite noChangesComposite;
	/**
	 * Counts the calls to updateChanges that got past the null package check. Each job keeps the
	 * value current when it was scheduled and fills the table only if no newer update has run
	 * since, so a slow fetch cannot overwrite a newer result.
	 */
	private int requestId;

	public PromotionChangesVisualization(IAdminDashboard dashboard, PromotionChangesDisplayMode mode) {
		this.dashboard = dashboard;
		this.mode = mode;
	}

	/**
	 * Builds the controls inside the given group. The table and the no-changes panel are both
	 * children of the stack composite, so StackLayout can show exactly one of them at a time.
	 */
	public void createControls(final TransGroup group) {
		stackComposite = new TransComposite("changesstack", dashboard.getBranding(), group);
		stackComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);

		changesTable = new DetailedChangesVisualization(dashboard, ImageSize.SIZE_32x32).createViewer(stackComposite);
		changesTable.getTable().setBackgroundContributor(group);
		changesTable.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

		changesTable.setContentProvider(new DetailedChangesContentProvider());
		changesTable.setComparator(new DetailsComparator(dashboard));
		
		// no changes
		noChangesComposite = new TransComposite("nochangescomposite", dashboard.getBranding(), stackComposite);
		noChangesComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		noChangesComposite.setLayout(new GridLayout());
		
		TransLabel message = new TransLabel(dashboard.getBranding(), noChangesComposite);
		GridData gdMessage = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.HORIZONTAL_ALIGN_CENTER);
		gdMessage.grabExcessHorizontalSpace = true;
		gdMessage.grabExcessVerticalSpace = true;
		message.setLayoutData(gdMessage);
		message.setText("No changes to display");
	}

	public void updateChanges(final PackagePromotion promotion, final DeliveryPackage dp, final TransGroup group) {
		if (dp == null) {
			// no package, no promotion
			return;
		}
		
		// Bumped before either branch, so a job still running from an earlier call drops its
		// result even when this promotion has nothing to show.
		requestId++;
		// Only a status that does not match IStatus.ERROR has changes to show; the problems view
		// in this document handles exactly the opposite case.
		if (promotion == null || promotion.getStatus().matches(IStatus.ERROR)) {
			// no changes to display
			if (PromotionChangesDisplayMode.UPDATE_GROUP_TITLE == mode) {
				group.setText(dashboard.getConfiguration().get(PackageDetailsKeys.PROMOTE_DETAILS_NO_CHANGES_TITLE));
			}
			stackLayout.topControl = noChangesComposite;
			// Clearing the input keeps an old diff from reappearing when the table is brought to
			// the top again later.
			changesTable.setInput(null);
			stackComposite.layout(true, true);
			return;
		}
		
		// The table comes to the top at once, before any job finishes, so it keeps its previous
		// input until the job's asyncExec sets the new one.
		stackLayout.topControl = changesTable.getControl();

		// Exact string match, so only the literal "1.0" counts as the first promotion.
		if (promotion.getPackageVCVersion().equals("1.0")) {
			// first promotion, just take 1.0 as changes
			compareFirstPromotion(dp, group);
		} else {
			// calculate differences
			int prevVersion = (int) Double.parseDouble(promotion.getPackageVCVersion()) - 1;

			// The version is truncated to its whole part and reduced by one: "3.0" is compared
			// with "2.0", and "2.5" gives 2.5, then 2, then 1, so it is compared with "1.0". A
			// version that is not a number makes parseDouble throw NumberFormatException out of
			// updateChanges.
			comparePromotions(promotion.getPackageVCVersion(), prevVersion + ".0", dp, group);
		}

		stackLayout.topControl = changesTable.getControl();
		stackComposite.layout(true, true);
	}
	
	/**
	 * Sets the title, then in a background job fetches ver1 as the new package and ver2 as the old
	 * one and diffs them; request holds the requestId current at scheduling time.
	 */
	private void comparePromotions(final String ver1, final String ver2, final DeliveryPackage deliveryPackage, final TransGroup group) {
		final int request = requestId;
		if (PromotionChangesDisplayMode.UPDATE_GROUP_TITLE == mode) {
			group.setText(MessageFormat.format(dashboard.getConfiguration().get(PackageDetailsKeys.PROMOTE_DETAILS_CHANGES_TITLE),
					ver1, ver2));
		}

		new Job("Get Differences") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				DeliveryPackage newDp = null;

				try {
					// Runs on the job's worker thread. Any exception is reported through
					// DeliveryErrorService and leaves newDp null, which the check below handles.
					newDp = (DeliveryPackage) DeliveryDataService.getInstance().getVersionedFromServer(deliveryPackage, ver1);
				} catch (Exception e) {
					DeliveryErrorService.getDefault().handle(IStatus.ERROR, IStatus.OK, "Can't get the file from the server", e);
				}

				if (newDp == null) {
					// SWT widgets may only be touched on the UI thread, so the error title and the
					// empty table are posted through the display's asyncExec.
					stackComposite.getDisplay().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							if (PromotionChangesDisplayMode.UPDATE_GROUP_TITLE == mode) {
								group.setText(dashboard.getConfiguration().get(PackageDetailsKeys.PROMOTE_DETAILS_ERROR_TITLE));
							}
							changesTable.setInput(null);
						}
					});
					// The job reports OK even here; the failure is signalled through the error
					// service and the error title, not through the job status.
					return Status.OK_STATUS;
				}

				DeliveryPackage oldDp = null;

				try {
					oldDp = (DeliveryPackage) DeliveryDataService.getInstance().getVersionedFromServer(deliveryPackage, ver2);
				} catch (Exception e) {
					DeliveryErrorService.getDefault().handle(IStatus.ERROR, IStatus.OK, "Can't get the file from the server", e);
					stackComposite.getDisplay().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							if (PromotionChangesDisplayMode.UPDATE_GROUP_TITLE == mode) {
								group.setText(dashboard.getConfiguration().get(PackageDetailsKeys.PROMOTE_DETAILS_ERROR_TITLE));
							}
							changesTable.setInput(null);
						}
					});

					return Status.OK_STATUS;
				}
				
				// getDiffs receives the old package first, then the new one. The result is wrapped
				// together with the package into the VersionedChange that becomes the table input.
				final Set diffs = VersionedModelObjectDiffCalculator.getInstance().getDiffs(oldDp, newDp);
				final VersionedChange change = new VersionedChange(deliveryPackage, diffs);

				stackComposite.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Drops the result if updateChanges ran again after this job was
						// scheduled.
						if (request == requestId) {
							changesTable.setInput(change);
						}
					}
				});

				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	/**
	 * Handles the first promotion: only version "1.0" is fetched, and it is diffed with a null
	 * counterpart, so the table lists that version's contents as the changes.
	 */
	private void compareFirstPromotion(final DeliveryPackage deliveryPackage, final TransGroup group) {
		final int request = requestId;
		if (PromotionChangesDisplayMode.UPDATE_GROUP_TITLE == mode) {
			group.setText(dashboard.getConfiguration().get(PackageDetailsKeys.PROMOTE_DETAILS_FIRST_PROMOTION_TITLE));
		}
		
		new Job("Get Differences") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				DeliveryPackage newDp = null;

				try {
					newDp = (DeliveryPackage) DeliveryDataService.getInstance().getVersionedFromServer(deliveryPackage, "1.0");
				} catch (Exception e) {
					DeliveryErrorService.getDefault().handle(IStatus.ERROR, IStatus.OK, "Can't get the file from the server", e);
				}

				if (newDp == null) {
					stackComposite.getDisplay().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							if (PromotionChangesDisplayMode.UPDATE_GROUP_TITLE == mode) {
								group.setText(dashboard.getConfiguration().get(PackageDetailsKeys.PROMOTE_DETAILS_ERROR_TITLE));
							}
							changesTable.setInput(null);
						}
					});
					return Status.OK_STATUS;
				}

				DeliveryPackage oldDp = null;
				
				// getDiffs gets the fetched 1.0 package first and the null oldDp second.
				final Set diffs = VersionedModelObjectDiffCalculator.getInstance().getDiffs(newDp, oldDp);
				final VersionedChange change = new VersionedChange(deliveryPackage, diffs);

				stackComposite.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (request == requestId) {
							changesTable.setInput(change);
						}
					}
				});
				return Status.OK_STATUS;
			}
		}.schedule();
	}
}

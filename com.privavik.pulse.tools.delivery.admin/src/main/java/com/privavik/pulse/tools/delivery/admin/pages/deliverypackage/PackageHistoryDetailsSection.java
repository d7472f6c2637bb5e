/*
 * Shows the differences between the version selected in the package history and the version listed
 * just before it. Each Commit selection starts a background Job. The Job fetches both versions
 * from the server, computes their diffs and hands the result to the UI thread with asyncExec. The
 * detailsJob field marks the newest job; a UI update from any other job, or one arriving after the
 * table is disposed, is dropped. Both the result path and clearComparison apply this rule.
 * modelChanged only sets a flag, so the next selection change lays out the group again.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.DetailedChangesContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.DetailedChangesVisualization;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.DetailsComparator;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.VersionedChange;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.VersionedModelObjectDiffCalculator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class PackageHistoryDetailsSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> implements ISelectionChangedListener {

    private TransTableViewer changesTable;
    private final PackageHistoryVersionsSection versions;
    private TransLabel versionsComparedLabel;
    private TransGroup detailsGroup;
    /**
     * Set by modelChanged and cleared by the next selectionChanged after it lays out the group.
     */
    private boolean needsLayout = false;
    /**
     * The most recently scheduled job, or null after a non-Commit selection; UI runnables compare
     * their own job against it to discard stale results.
     */
    private Job detailsJob;
    /**
     * Kept from doCreateControls so background jobs can post work to the UI thread.
     */
    private Display display;

    public PackageHistoryDetailsSection(IAdminDashboard dashboard, PackageHistoryVersionsSection versions) {
        super(dashboard);
        this.versions = versions;
        versions.getViewer().addSelectionChangedListener(this);
    }
    
    protected Control doCreateControls(Composite toplevelComposite) {
    	
        display = toplevelComposite.getDisplay();
        detailsGroup = new TransGroup("detailsgroup", getDashboard().getBranding(), toplevelComposite);
        detailsGroup
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        detailsGroup.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout()));
        detailsGroup.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_DETAILS_GROUP));
        detailsGroup.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_timeline_history));

        versionsComparedLabel = new TransLabel(getDashboard().getBranding(), detailsGroup);
        versionsComparedLabel.setBackgroundContributor(detailsGroup);
        versionsComparedLabel.setLayoutData(new GridData(SWT.FILL,
                SWT.CENTER, true, false));

        changesTable = new DetailedChangesVisualization(getDashboard(), ImageSize.SIZE_32x32)
                .createViewer(detailsGroup);
        changesTable.getTable().setBackgroundContributor(detailsGroup);
        changesTable.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        changesTable.setContentProvider(new DetailedChangesContentProvider());
        changesTable.setComparator(new DetailsComparator(getDashboard()));
        
        return detailsGroup;
    }


    public void selectionChanged(SelectionChangedEvent event) {
        // Without a package in the versions section nothing is fetched or cleared.
        final DeliveryPackage deliveryPackage = versions.getModelObject();
        if (deliveryPackage == null) {
            return;
        }
        // refresh the details
        IStructuredSelection ss = (IStructuredSelection) event.getSelection();
        final Object element = ss.getFirstElement();
        if( element instanceof Commit ) {
	        Job job = new Job("Get Differences") {
	            protected IStatus run(IProgressMonitor monitor) {
	                // Captured so the UI runnable can check whether this job is still the newest
	                // one.
	                final Job self = this;
	                DeliveryPackage copy1 = null;
	                Commit commit = (Commit) element;
	                
	                final String prevVer = previousVersion(commit.getVersion());
	                try {
						copy1 = (DeliveryPackage) DeliveryDataService
						        .getInstance()
						        .getVersionedFromServer(deliveryPackage, commit.getVersion());
						// A missing selected version clears the table and label instead of showing
						// an error.
						if( copy1 == null ) {
			            	clearComparison();
			            	return Status.OK_STATUS;
						}
					} catch (Exception e) {
		            	DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "Can't get the file from the server", e);
		            	clearComparison();
		            	return Status.OK_STATUS;
					}
	                DeliveryPackage copy2 = null;
	                try {
	                	copy2 = (DeliveryPackage) DeliveryDataService
	                    	.getInstance()
	                    	.getVersionedFromServer(deliveryPackage, prevVer);
	                } catch( Exception e ) {
	                	DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "Can't get the file from the server", e);
		            	clearComparison();
		            	return Status.OK_STATUS;
	                }
	                
	                // The previous version is passed first and the selected one second, so the
	                // diff describes the changes that led to the selected version.
	                Set diffs = VersionedModelObjectDiffCalculator
                          .getInstance().getDiffs(
                                  copy2,
                                  copy1);
	                
	                final VersionedChange change = new VersionedChange(
	                        		deliveryPackage,
	                                diffs);
	                // SWT widgets may only be touched on the UI thread, so the result is applied
	                // there.
	                display.asyncExec(new Runnable() {
	                	@Override
	                	public void run() {
		                    // A result from a superseded job or for closed widgets is dropped.
		                    if (changesTable.getControl().isDisposed() || detailsJob != self) {
		                    	return;
		                    }
		                    changesTable.setInput(change);
		                    // The versions are equal when the selected commit is first in the
		                    // list; the label then asks the user to select another version instead
		                    // of naming a pair.
		                    if( commit.getVersion().equals(prevVer)) {
		                    	versionsComparedLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_DETAILS_SELECT_ABOVE_TEXT));
					        } else {
					        	versionsComparedLabel.setText(MessageFormat.format(
		                    			getDashboard().getConfiguration().get(
		                    				PackageDetailsKeys.HISTORY_DETAILS_DIFFERENCES_TEXT), 
		                    				commit.getVersion(), 
		                    				prevVer));
					        }
		                    detailsGroup.layout(true);
	                    }
	                }); 
	                return Status.OK_STATUS;
	            }
	        };
	        // Assigned on the UI thread before scheduling, so this job's runnables pass the
	        // staleness check until a newer selection replaces it.
	        detailsJob = job;
	        job.schedule();
        } else {
        	// Nulling the field makes every still-running job's pending updates be dropped.
        	detailsJob = null;
        	versionsComparedLabel.setText(" ");
        	changesTable.setInput(null);
        }
        
        if (needsLayout) {
        	needsLayout = false;
            detailsGroup.layout(true);
        }
    }

	// clears the comparison on the UI thread
	private void clearComparison() {
		// Called from inside a job's run method, so this returns the job that asked to clear; the
		// runnable then drops the clear if a newer job has taken over.
		final Job job = Job.getJobManager().currentJob();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (changesTable.getControl().isDisposed() || detailsJob != job) {
					return;
				}
				versionsComparedLabel.setText("");
				changesTable.setInput(null);
			}
		});
	}

	/**
	 * Uses the version list held by the versions viewer's content provider. Example: with
	 * ["1.0","1.1","1.2"], "1.2" has index 2 and gives "1.1". "1.0" has index 0 and gives itself.
	 */
	private String previousVersion(String currentVersion) {
		PackageHistoryVersionContentProvider contentProvider = (PackageHistoryVersionContentProvider)versions.getViewer().getContentProvider();
		ArrayList<String> versionList = contentProvider.getVersions();
		int index = versionList.indexOf(currentVersion);
		return index == 0 ? currentVersion : versionList.get(index-1);
	}

	/**
	 * Model updates are ignored here; the comparison refreshes only on a new selection in the
	 * versions viewer.
	 */
	@Override
	protected void modelUpdated(ModelObject... objects) {
	}


	@Override
	protected void modelChanged() {
		// The layout is deferred to the next selectionChanged rather than done immediately.
		needsLayout = true;
	}


}

/*
 * Reacts to each selection change in the support table. It passes the first selected bundle, or
 * null, to the history sections and to the download and comment actions. It recomputes Select All
 * and Deselect All enablement on the UI thread and, for an UNREAD bundle, schedules a
 * ReadSupportStatusChangeJob after a delay. Only the two history sections come from the
 * constructor; all other collaborators are set later through setters. The download, comment and
 * check-action steps are skipped while their collaborators are unset.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleStatus;

import java.util.Iterator;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SupportBundleSelectionListener implements ISelectionChangedListener {

	private SupportHistoryDetailsSection historyDetails;
	private SupportHistorySection history;
	private DownloadSupportBundleAction downloadAction;
	private SupportAdminCommentAction commentAction;
	private SupportSection section;
	private SupportSelectAllAction selectAllAction;
	private SupportDeselectAllAction deSelectAllAction;
	private CloseSupportStatusAction closeSupportAction;
	private DeleteSupportAction deleteSupportAction;
	private UnreadSupportStatusAction unreadSupportAction;
	private TransCheckboxTableViewer viewer;
	private Composite parent;
	
	public SupportBundleSelectionListener(
			SupportHistoryDetailsSection historyDetails,
			SupportHistorySection history) {
		this.historyDetails = historyDetails;
		this.history = history;
	}
	
	public void selectionChanged(SelectionChangedEvent event) {
		
		StructuredSelection selection = (StructuredSelection)event.getSelection();
		// Only the first selected element is used; an empty selection gives null, which is passed
		// on so the sections and actions clear.
		DeliverySupportBundleMetadata supportBundle = (DeliverySupportBundleMetadata)selection.getFirstElement();
		
		// The details section is reset before it receives the new bundle.
		this.historyDetails.reset();
		this.history.setSupportBundle(supportBundle);
		this.historyDetails.setSupportBundle(supportBundle);
		
		if(this.downloadAction != null){
			this.downloadAction.setSupport(supportBundle);
			this.downloadAction.refresh();
		}
		
		if(this.commentAction != null){
			this.commentAction.setSupport(supportBundle);
			this.commentAction.refresh();
		}
		
		//Update Select / Deselect all
		if(this.canUpdateCheckActions()){
			Display parentDisplay = this.parent.getDisplay();
			if ((parentDisplay != null) && ! parentDisplay.isDisposed()) {
				parentDisplay.asyncExec(new UpdateSelectActionsRunnable(
					parentDisplay, this.parent, this.viewer,this.selectAllAction, this.deSelectAllAction));
			}
		}
		
		//Check read status
		if(selection != null){
			if(selection.getFirstElement() != null){
				// Only UNREAD bundles are scheduled. After 5000 ms the job marks the bundle read
				// only if it is still the selected, unchecked row and no other action is busy. The
				// job gets the section's viewer, not the one set on this listener.
				if(DeliverySupportBundleStatus.UNREAD.equals(supportBundle.getStatus())){
					new ReadSupportStatusChangeJob(supportBundle, this.closeSupportAction, 
							this.deleteSupportAction, this.commentAction, this.unreadSupportAction, 
							this.section.getViewer(), this.section).schedule(5000);
				}
			}
		}
	}

	public void setCommentAction(SupportAdminCommentAction commentAction) {
		this.commentAction = commentAction;
	}
	
	public void setSection(SupportSection section) {
		this.section = section;
	}
	
	public void setDownloadAction(DownloadSupportBundleAction downloadAction) {
		this.downloadAction = downloadAction;
	}

	public void setSelectAllAction(SupportSelectAllAction selectAllAction) {
		this.selectAllAction = selectAllAction;
	}

	public void setDeSelectAllAction(SupportDeselectAllAction deSelectAllAction) {
		this.deSelectAllAction = deSelectAllAction;
	}

	public void setViewer(TransCheckboxTableViewer viewer) {
		this.viewer = viewer;
	}

	public void setParent(Composite parent) {
		this.parent = parent;
	}

	/**
	 * True only when parent, viewer and both check actions have been set.
	 */
	private boolean canUpdateCheckActions() {
		if ((this.parent == null) || (this.viewer == null)) {
			return false;
		}
		if ((this.selectAllAction == null)
				|| (this.deSelectAllAction == null)) {
			return false;
		}
		return true;
	}


	
	/**
	 * Sets Select All and Deselect All from how many rows of the input are checked.
	 */
	private static final class UpdateSelectActionsRunnable implements Runnable{

		private Display display;
		private Composite parent;
		private SupportSelectAllAction selectAllAction;
		private SupportDeselectAllAction deselectAllAction;
		private TransCheckboxTableViewer viewer;
		
		public UpdateSelectActionsRunnable(Display display, Composite parent, 
				TransCheckboxTableViewer viewer, SupportSelectAllAction selectAllAction, 
				SupportDeselectAllAction deselectAllAction) {
			this.display = display;
			this.parent = parent;
			this.selectAllAction = selectAllAction;
			this.deselectAllAction = deselectAllAction;
			this.viewer = viewer;
		}
		
		public void run() {
			if ((this.display == null) || (display.isDisposed()))
				return;

			// Input that is not a SortedSet leaves both actions as they were.
			Object input = this.viewer.getInput();
			if ((input instanceof SortedSet) == false) {
				return;
			}
			@SuppressWarnings("rawtypes")
			SortedSet sortedSet = (SortedSet) input;
			@SuppressWarnings("rawtypes")
			Iterator iter = sortedSet.iterator();

			// Each element is cast to DeliverySupportBundleMetadata, so the input must hold only
			// bundles.
			int checked = 0;
			while(iter.hasNext()){
				DeliverySupportBundleMetadata support = (DeliverySupportBundleMetadata)iter.next();
				if(this.viewer.getChecked(support)){
					checked = checked + 1;
				}
			}
			
			// With 3 rows, 3 checked turns Select All off and Deselect All on, 1 checked turns
			// both on, and 0 checked turns Select All on and Deselect All off. An empty set counts
			// 0 == 0, so it takes the first branch.
			if(checked == sortedSet.size()){
				this.selectAllAction.setEnabled(false);
				this.deselectAllAction.setEnabled(true);
			}else{
				this.selectAllAction.setEnabled(true);
				if(checked == 0){
					this.deselectAllAction.setEnabled(false);
				}else{
					this.deselectAllAction.setEnabled(true);
				}
			}
			
			this.parent.redraw();
		}
		
	}

	public void setCloseSupportAction(
			CloseSupportStatusAction closeSupportAction) {
		this.closeSupportAction = closeSupportAction;
	}

	public void setDeleteSupportAction(DeleteSupportAction deleteSupportAction) {
		this.deleteSupportAction = deleteSupportAction;
	}

	public void setUnreadSupportAction(
			UnreadSupportStatusAction unreadSupportAction) {
		this.unreadSupportAction = unreadSupportAction;
	}
	
}

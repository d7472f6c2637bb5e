/*
 * Unchecks every row of the support table when run. The work is queued on the UI thread: the
 * runnable clears all check marks, disables this action, enables Select All, and gives the close,
 * delete and unread actions empty sets. Enablement is a flag set from outside through setEnabled,
 * and isEnabled also returns false whenever the viewer's input is an empty SortedSet.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.HashSet;
import java.util.SortedSet;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SupportDeselectAllAction implements ITransAction {

	private TransCheckboxTableViewer viewer;
	private Composite parent;
	private IAdminDashboard dashboard;
	/**
	 * Starts false, so the action stays disabled until some caller enables it.
	 */
	private boolean enabled = false;
	private SupportSelectAllAction selectAllAction;
	private CloseSupportStatusAction closeAction;
	private DeleteSupportAction deleteAction;
	private UnreadSupportStatusAction unreadAction;
	
	public SupportDeselectAllAction(IAdminDashboard dashboard, TransCheckboxTableViewer viewer, Composite parent) {
		this.dashboard = dashboard;
		this.viewer = viewer;
		this.parent = parent;
	}
	

	public Image getImage() {
		return dashboard.getImages().get(SupportKeys.SUPPORT_DESELECT_ALL_IMAGE);
	}

	public String getText() {
		return "Deselect All";
	}

	/**
	 * Nothing changes immediately; if the display is missing or disposed, the run does nothing.
	 */
	public void run(int arg0, int arg1) {
		Display parentDisplay = this.parent.getDisplay();
		if ((parentDisplay != null) && ! parentDisplay.isDisposed()) {
			parentDisplay.asyncExec(new SupportDeselectAllActionRunnable(
					parentDisplay, this.viewer, this.parent, this.selectAllAction, 
					this.closeAction, this.deleteAction, this.unreadAction, this));
		}
	}
	
	public void setCloseAction(CloseSupportStatusAction closeAction) {
		this.closeAction = closeAction;
	}
	
	public void setDeleteAction(DeleteSupportAction deleteAction) {
		this.deleteAction = deleteAction;
	}
	
	
	public void setUnreadAction(UnreadSupportStatusAction unreadAction) {
		this.unreadAction = unreadAction;
	}
	
	@Override
	public boolean isEnabled() {
		Object input = this.viewer.getInput();
		if(input instanceof SortedSet){
			SortedSet<?> sortedSet = (SortedSet<?>)input;
			if(sortedSet.isEmpty()){
				return false;
			}
		}
			
		return this.enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setSelectAllAction(SupportSelectAllAction selectAllAction) {
		this.selectAllAction = selectAllAction;
	}
	
	private static final class SupportDeselectAllActionRunnable implements Runnable{

		private Display display;
		private TransCheckboxTableViewer viewer;
		private Composite parent;
		private SupportSelectAllAction selectAllAction;
		private SupportDeselectAllAction supportDeselectAllAction;
		private CloseSupportStatusAction closeAction;
		private DeleteSupportAction deleteAction;
		private UnreadSupportStatusAction unreadAction;
		
		
		public SupportDeselectAllActionRunnable(Display display,
				TransCheckboxTableViewer viewer, Composite parent,
				SupportSelectAllAction selectAllAction, 
				CloseSupportStatusAction closeAction, DeleteSupportAction deleteAction, 
				UnreadSupportStatusAction unreadAction,
				SupportDeselectAllAction supportDeselectAllAction) {
			super();
			this.display = display;
			this.viewer = viewer;
			this.parent = parent;
			this.selectAllAction = selectAllAction;
			this.closeAction = closeAction;
			this.deleteAction = deleteAction;
			this.unreadAction = unreadAction;
			this.supportDeselectAllAction = supportDeselectAllAction;
		}


		public void run() {
			// Checked again because the runnable may run after the display is disposed.
			if ((this.display == null) || (display.isDisposed()))
				return;
			this.viewer.setAllChecked(false);
			this.supportDeselectAllAction.setEnabled(false);
			// Select All is null-checked, but the close, delete and unread actions are used
			// directly and must be set before a run reaches here.
			if(this.selectAllAction != null){
				this.selectAllAction.setEnabled(true);
			}
			// Each action receives its own new empty set, so with no rows checked they have no
			// bundles to act on.
			this.closeAction.setSupport(new HashSet<>());
			this.deleteAction.setSupport(new HashSet<>());
			this.unreadAction.setSupport(new HashSet<>());
			this.parent.redraw();
		}
		
	}

}

/*
 * A toolbar toggle whose boolean flag, read through isFilterActive, flips on each run. The label
 * and image name the state a further click would switch to, and each run refreshes the support
 * viewer and lays out the group again so the change shows.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.SortedSet;

import org.eclipse.swt.graphics.Image;

public class FilterClosedSupportAction implements ITransAction {

	private boolean visible = false;
	private IAdminDashboard dashboard;
	private TransCheckboxTableViewer supportViewer;
	private TransGroup group;
	
	
	public FilterClosedSupportAction(IAdminDashboard dashboard, TransCheckboxTableViewer supportViewer, TransGroup group ) {
		this.dashboard = dashboard;
		this.supportViewer = supportViewer;
		this.group = group;
	}
	
	
	public Image getImage() {
		if(this.visible == true){
	        return dashboard.getImages().get(SupportKeys.SUPPORT_FILTER_HIDE_CLOSED_IMAGE);
		}
	    
	    return dashboard.getImages().get(SupportKeys.SUPPORT_FILTER_SHOW_CLOSED_IMAGE);
	}

	public String getText() {
		if(this.visible == true){
			return "Hide closed";
		}else{
		   return "Show closed";
		}
	}

	/**
	 * The flag flips before the null checks, so with no viewer or group the state still changes
	 * but nothing is refreshed or laid out.
	 */
	public void run(int arg0, int arg1) {
		this.visible = !this.visible;
		if(supportViewer == null)
		    return;
		if(this.group == null)
			return;
		
		supportViewer.refresh();	
		this.group.layout(true, true);
		
	}
	
	public boolean isFilterActive() {
		return this.visible;
	}

	@Override
	public boolean isEnabled() {
		Object input = supportViewer.getInput();
		if (input instanceof SortedSet<?>) {
			return !((SortedSet<?>) input).isEmpty();
		} else {
			return true;
		}
	}
}

/*
 * Keeps a dashboard to-do item in step with whether the SDC Success notification should be shown;
 * the node has no label or details page of its own. The constructor registers the node for
 * outgoing-change events on the console root and for node changes from the navigation manager,
 * creates the to-do item, loads the failure image, and then runs one update. Every event leads to
 * updateToDos, which queues UpdateErrorState on the SWT display thread. That runnable either shows
 * the item with an action that navigates to the System page's SdcSuccess tab, or hides it.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.client.trans.ui.ITransToDoItem;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.SystemNode;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.INodeChangeListener;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.SystemPage;

import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Node without a page of its own that shows a to-do item when the SDC Success
 * statistics could not be sent.
 *
 */
public class SuccessErrorNotificationNode extends AbstractMasterNode implements
IOutgoingChangesListener, INodeChangeListener {
    	
    private ITransToDoItem supportItem;
    
    private Image image;

	public SuccessErrorNotificationNode(IAdminDashboard dashboard) {
		super(null, dashboard);
		AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
		dashboard.getNavigationManager().addNodeChangeListener(this);
        supportItem = dashboard.getToDoProvider().newToDoItem();
		this.image = dashboard.getImages().get(DashboardKeys.FAILURE_IMAGE_22);
		// Runs after supportItem and image are set, because the queued runnable reads both.
		// asyncExec queues the check on the display thread and returns at once, so listener
		// callbacks do not touch the to-do item directly.
		updateToDos();
	}

	private void updateToDos() {
		Display.getDefault().asyncExec(
				new UpdateErrorState(dashboard));
	}

	private final class UpdateErrorState implements Runnable {

		private IAdminDashboard dashboard;
		
		public UpdateErrorState(IAdminDashboard dashboard) {
			this.dashboard = dashboard;
		}

		public void run() {
			if (SDCSuccessServices.shouldShowSuccessNotification(dashboard)) {
				supportItem.show(SuccessErrorNotificationNode.this.image,
								"SDC Success Program", "Unable to send statistics to stats-host.example", null, 
								 -1, new ShowModifiable());
			} else {
				supportItem.hide();
			}
		}

	}

	/**
	 * A non-static inner class, so run() reads the outer node's dashboard field. It is handed to
	 * show() as the item's action and selects the System node on the SdcSuccess tab.
	 */
	private class ShowModifiable implements Runnable {

		public void run() {
			dashboard.getNavigationManager().selectAndReveal(SystemNode.class,
					SystemPage.SystemTab.SdcSuccess);
		}

	}

	@Override
	public String getLabel() {
		return null;
	}
    
	@Override
    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return null;
	}

	public void nodeChanged(AbstractMasterNode changedNode) {
		updateToDos();		
	}

	public void outgoingObjectsListChanged(Set<VersionedModelObject> objects) {
		updateToDos();		
	}

	public void outgoingObjectUpdatedAgain(VersionedModelObject object) {
		updateToDos();		
	}

	public void promotableObjectsListChanged(Set<VersionedModelObject> objects) {
		updateToDos();		
	}

}

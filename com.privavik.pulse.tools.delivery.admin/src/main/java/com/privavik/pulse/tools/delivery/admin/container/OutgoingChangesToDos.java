/*
 * Keeps two dashboard to-do items in step with the outgoing changes held by AdminConsoleRoot: one
 * for local changes the user may commit, one for changes the user may promote. The constructor
 * registers for outgoing change events and navigation node changes; each event posts an
 * UpdateToDoItems run to the SWT display thread, which counts the entries the user may edit and
 * shows or hides each item. Clicking an item opens a hidden master node whose details page lists
 * those changes. selectAndReveal routes a selected object to whichever list makes it visible.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.client.trans.ui.ITransToDoItem;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.CommitOutgoingChangesAccessControl;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.OutgoingChangesAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.UITracker;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.INavigationManager;
import com.privavik.pulse.tools.delivery.admin.pages.INodeChangeListener;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesPage;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.PromoteChangesPage;

import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class OutgoingChangesToDos extends AbstractMasterNode implements
		IOutgoingChangesListener, INodeChangeListener {

	private IAdminDashboard dashboard;

	private ITransToDoItem modified;
	private Image modifiedImage;
	private ShowModifiable modifiedOnClick;
	private ModifiableNode modifiedNode;
	private ITransToDoItem promotable;
	private Image promotableImage;
	private ShowPromotable promotableOnClick;
	private PromotableNode promotableNode;

	// set when a selected to-do item is kept visible although it has no entries
	private boolean refeshOnSelectionChange;

	/**
	 * dashboard must be assigned before initializeToDos, which reads the to-do provider and images
	 * from it; the first item update only runs later on the display thread.
	 */
	public OutgoingChangesToDos(IAdminDashboard dashboard) {
		super(null, dashboard);
		AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
		this.dashboard = dashboard;
		initializeToDos();
		dashboard.getNavigationManager().addNodeChangeListener(this);
	}

	/**
	 * The outgoing list is checked first, so an object visible in both lists opens the modified
	 * node. The navigation manager must also be a Control, as the casts assume. Objects in neither
	 * list are ignored.
	 */
	public void selectAndReveal(Object selected) {
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		INavigationManager navigationManager = this.dashboard
				.getNavigationManager();
		if (AccessControlUtil.selectVisible(root.getOutgoingChanges(),
				(Control) navigationManager).contains(selected)) {
			this.dashboard.getToDoProvider().select(this.modified);
			navigationManager.showNonVisibleNode(this.modifiedNode)
					.selectAndReveal(selected);
		} else if (AccessControlUtil.selectVisible(root.getPromoteList(),
				(Control) navigationManager).contains(selected)) {
			this.dashboard.getToDoProvider().select(this.promotable);
			navigationManager.showNonVisibleNode(this.promotableNode)
					.selectAndReveal(selected);
		}
	}

	private void initializeToDos() {
		this.modified = this.dashboard.getToDoProvider().newToDoItem();
		this.modifiedImage = this.dashboard.getImages().get(
				DashboardKeys.TODO_OUTGOING_COMMITABLE_IMAGE_22);
		this.modifiedOnClick = new ShowModifiable();
		this.modifiedNode = new ModifiableNode();

		this.promotable = this.dashboard.getToDoProvider().newToDoItem();
		this.promotableImage = this.dashboard.getImages().get(
				DashboardKeys.TODO_OUTGOING_PROMOTABLE_IMAGE_22);
		this.promotableOnClick = new ShowPromotable();
		this.promotableNode = new PromotableNode();
		// Runs the first count so the items reflect the current lists without waiting for a change
		// event.
		updateToDos();
	}

	/**
	 * Item updates touch SWT widgets, so they run later on the display thread, whichever thread
	 * sent the notification.
	 */
	private void updateToDos() {
		Display.getDefault().asyncExec(new UpdateToDoItems());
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

	public String getLabel() {
		return null;
	}

	protected ConsoleDetailsPage createDetailsPage(Composite master) {
		return null;
	}

	private final class UpdateToDoItems implements Runnable {

		public void run() {

			AdminConsoleRoot root = AdminConsoleRoot.getRoot();

			// Cleared on each run and set again only if a selected item is still shown with no
			// entries.
			refeshOnSelectionChange = false;
			int size = AccessControlUtil.selectEditable(
					root.getOutgoingChanges(),
					new CommitOutgoingChangesAccessControl()).size();
			// Example: with 0 editable entries an unselected item is hidden, but a selected one
			// stays shown with count 0; the flag then makes the next node change recount, and once
			// the item is no longer selected it is hidden.
			if (size == 0 && !modified.isSelected()) {
				modified.hide();
			} else {
				modified.show(modifiedImage, "Modified Locally",
						"Click to review", null, size, modifiedOnClick);
				if(modified.isSelected() && size == 0) {
					refeshOnSelectionChange = true;
				}
			}

			// Promotable entries are filtered with OutgoingChangesAccessControl, while locally
			// modified ones use the commit access control.
			size = AccessControlUtil.selectEditable(root.getPromoteList(),
					new OutgoingChangesAccessControl()).size();
			if (size == 0 && !promotable.isSelected()) {
				promotable.hide();
			} else {
				promotable.show(promotableImage, "Promotable Changes",
						"Click to review", null, size, promotableOnClick);
				if(promotable.isSelected() && size == 0) {
					refeshOnSelectionChange = true;
				}				
			}
		}
	}

	/**
	 * Click action of the modified item: opens its hidden node and records that the UI was used.
	 */
	private class ShowModifiable implements Runnable {
		public void run() {
			dashboard.getNavigationManager().showNonVisibleNode(modifiedNode);
			UITracker.getInstance().uiUsed();
		}
	}

	private class ShowPromotable implements Runnable {
		public void run() {
			dashboard.getNavigationManager()
					.showNonVisibleNode(promotableNode);
			UITracker.getInstance().uiUsed();
		}
	}

	/**
	 * Child node of this container whose details page lists the local outgoing changes;
	 * PromotableNode below does the same for promotable changes.
	 */
	private final class ModifiableNode extends AbstractMasterNode {

		public ModifiableNode() {
			super(OutgoingChangesToDos.this, OutgoingChangesToDos.this.dashboard);
		}

		@Override
		public String getLabel() {
			return null;
		}

		@Override
		protected ConsoleDetailsPage createDetailsPage(Composite master) {
			return new OutgoingChangesPage(dashboard, master);
		}

	}

	private final class PromotableNode extends AbstractMasterNode {

		public PromotableNode() {
			super(OutgoingChangesToDos.this, OutgoingChangesToDos.this.dashboard);
		}

		@Override
		public String getLabel() {
			return null;
		}

		@Override
		protected ConsoleDetailsPage createDetailsPage(Composite master) {
			return new PromoteChangesPage(dashboard, master);
		}

	}
	
	/**
	 * Only recounts when the last update left an empty item visible because it was selected.
	 */
	public void nodeChanged(AbstractMasterNode node) {
		if(refeshOnSelectionChange) {
			updateToDos();
		}		
	}

}

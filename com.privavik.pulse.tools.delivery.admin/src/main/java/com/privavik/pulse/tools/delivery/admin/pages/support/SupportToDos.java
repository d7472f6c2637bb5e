package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransToDoItem;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleStatus;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Navigation node with no label and no details page. It keeps a to-do item with the number of
 * unread assistance requests, shown while there are any; double-clicking it opens the support
 * page. The class is also the node-class key that selectAndReveal maps to the support node.
 */
public class SupportToDos extends AbstractMasterNode implements IVersionedModelObjectListener<VersionedModelObject> {

	private final ITransToDoItem unreadItem;

	public SupportToDos(IAdminDashboard dashboard) {
		super(null, dashboard);
		unreadItem = dashboard.getToDoProvider().newToDoItem();
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
		updateToDos();
	}

	private void updateToDos() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				int unread = countUnread();
				if (unread == 0) {
					unreadItem.hide();
					return;
				}
				unreadItem.show(dashboard.getImages().get(SupportKeys.SUPPORT_ALERT_IMAGE), "Assistance requests", //$NON-NLS-1$
						unread == 1 ? "1 unread request" : unread + " unread requests", null, unread, //$NON-NLS-1$ //$NON-NLS-2$
						new Runnable() {
							public void run() {
								dashboard.getNavigationManager().selectAndReveal(SupportToDos.class, null);
							}
						});
			}
		});
	}

	private int countUnread() {
		int unread = 0;
		for (DeliverySupportBundleMetadata bundle : AdminConsoleRoot.getRoot().getSupportBundleMetadata()) {
			if (!bundle.isDeleted() && DeliverySupportBundleStatus.UNREAD.equals(bundle.getStatus())) {
				unread++;
			}
		}
		return unread;
	}

	private void supportChanged(VersionedModelObject object) {
		if (object instanceof DeliverySupportBundleMetadata) {
			updateToDos();
		}
	}

	public void modelAdded(VersionedModelObject object) {
		supportChanged(object);
	}

	public void modelUpdated(VersionedModelObject object, ModelObject... changedObjects) {
		supportChanged(object);
	}

	public void modelCommitted(VersionedModelObject object) {
	}

	public void modelPromoted(VersionedModelObject object) {
	}

	public void modelReceivedInboundChanges(VersionedModelObject object) {
		supportChanged(object);
	}

	public String getLabel() {
		return null;
	}

	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite composite) {
		return null;
	}
}

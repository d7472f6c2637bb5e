package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Checks every request in the table; the counterpart of SupportDeselectAllAction. The enabled flag
 * starts true and is set from outside; isEnabled also returns false for an empty SortedSet input.
 */
public class SupportSelectAllAction implements ITransAction {

	private TransCheckboxTableViewer viewer;
	private Composite parent;
	private IAdminDashboard dashboard;
	private boolean enabled = true;
	private SupportDeselectAllAction deselectAction;
	private CloseSupportStatusAction closeAction;
	private DeleteSupportAction deleteAction;
	private UnreadSupportStatusAction unreadAction;

	public SupportSelectAllAction(IAdminDashboard dashboard, TransCheckboxTableViewer viewer, Composite parent) {
		this.dashboard = dashboard;
		this.viewer = viewer;
		this.parent = parent;
	}

	public Image getImage() {
		return dashboard.getImages().get(SupportKeys.SUPPORT_SELECT_ALL_IMAGE);
	}

	public String getText() {
		return "Select All";
	}

	/**
	 * Checking is posted to the UI thread; nothing happens if the parent's display is null or
	 * disposed. The close, delete and unread actions get the checked requests.
	 */
	public void run(int x, int y) {
		final Display display = parent.getDisplay();
		if (display == null || display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				if (display.isDisposed()) {
					return;
				}
				viewer.setAllChecked(true);
				setEnabled(false);
				if (deselectAction != null) {
					deselectAction.setEnabled(true);
				}
				closeAction.setSupport(checkedSupport());
				deleteAction.setSupport(checkedSupport());
				unreadAction.setSupport(checkedSupport());
				parent.redraw();
			}
		});
	}

	private Set<DeliverySupportBundleMetadata> checkedSupport() {
		Set<DeliverySupportBundleMetadata> result = new HashSet<DeliverySupportBundleMetadata>();
		for (Object element : viewer.getCheckedElements()) {
			if (element instanceof DeliverySupportBundleMetadata) {
				result.add((DeliverySupportBundleMetadata) element);
			}
		}
		return result;
	}

	@Override
	public boolean isEnabled() {
		Object input = viewer.getInput();
		if (input instanceof SortedSet && ((SortedSet<?>) input).isEmpty()) {
			return false;
		}
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDeselectAction(SupportDeselectAllAction deselectAction) {
		this.deselectAction = deselectAction;
	}

	public void setCloseSupportAction(CloseSupportStatusAction closeAction) {
		this.closeAction = closeAction;
	}

	public void setDeteleteAction(DeleteSupportAction deleteAction) {
		this.deleteAction = deleteAction;
	}

	public void setMarkUnreadAction(UnreadSupportStatusAction unreadAction) {
		this.unreadAction = unreadAction;
	}
}

/*
 * Shows committed items that are ready for promotion as VersionedChange rows, in a titled group
 * with a help text and a help action. Rows come from PendingChangesContentProvider on the admin
 * console root, are sorted by VersionedChangeComparator, and only promotable-list changes trigger
 * a refresh. Opening a row reveals its model object on the dashboard. hasChangesFor and
 * selectModelObject let the owning page find and select an item through the decorator's promotion
 * change. Unlike the local changes section, it uses one column and a different access control.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.OutgoingChangesAccessControl;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Set;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OutgoingPromoteSection extends AbstractOutgoingChangesSection {

	/**
	 * Created in doCreateControls and null until then; it is also the selection provider for the
	 * promote details section.
	 */
	private TransTableViewer promoteViewer;

	public OutgoingPromoteSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		TransGroup main = new TransGroup("promotegroup", getDashboard().getBranding(), parent);

		// One column, so the help label and the table stack vertically without spans.
		main.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(1, false)));
		main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		main.setText(getDashboard().getConfiguration().get(
				OutgoingChangesKeys.PENDING_PROMOTION_PENDING_GROUP));
		main.setAccessControl(new OutgoingChangesAccessControl());

		main.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_pending_promotion));

		TransLabel label = new TransLabel(getDashboard().getBranding(), main);
		label.setLayoutData(GridLayoutUtil.toWrapData(new GridData(SWT.FILL,
				SWT.FILL, true, false)));
		label.setText(getDashboard().getConfiguration().get(
				OutgoingChangesKeys.PENDING_PROMOTION_HELP));

		promoteViewer = new VersionedChangeVisualization(getDashboard(),
				ImageSize.SIZE_48x48).createViewer(main);
		promoteViewer.getTable().setBackgroundContributor(main);
		promoteViewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		// Set before the input because JFace needs a content provider when input is assigned; the
		// comparator is set first too, so the first fill is sorted.
		promoteViewer.setContentProvider(new PendingChangesContentProvider());
		promoteViewer.setComparator(new VersionedChangeComparator(
				getDashboard()));
		promoteViewer.setInput(AdminConsoleRoot.getRoot());
		promoteViewer.setInput(AdminConsoleRoot.getRoot());
		promoteViewer.addOpenListener(new NavigateOpenListener());
		return main;
	}

	public ISelectionProvider getSelectionProvider() {
		return promoteViewer;
	}

	/**
	 * Left empty: the promote table does not depend on the local change list, so these callbacks
	 * need no refresh.
	 */
	public void outgoingObjectsListChanged(Set<VersionedModelObject> modelObjects) {
	}

	public void outgoingObjectUpdatedAgain(VersionedModelObject modelObject) {
	}

	/**
	 * The set argument is ignored; the whole table is recomputed.
	 */
	public void promotableObjectsListChanged(Set<VersionedModelObject> modelObjects) {
		refreshLocalChanges();
	}

	/**
	 * Despite its name, this refreshes the promote table. It runs through asyncExec and checks
	 * disposal both before scheduling and when it runs.
	 */
	public void refreshLocalChanges() {
		// getDisplay on a disposed control throws, so the refresh is abandoned here once the table
		// is gone.
		final Control control = promoteViewer.getControl();
		if (control.isDisposed())
			return;
		control.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (promoteViewer.getControl().isDisposed()) {
					return;
				}
				// refresh(true) re-reads the labels of existing rows too.
				promoteViewer.refresh(true);
			}
		});
	}

	/**
	 * Rebuilds the row list from the content provider and compares each change's model object with
	 * equals. Returns false for null, before the viewer is created, or without a content provider.
	 * Example: with promotion changes for objects A and B, asking for A returns true at the first
	 * element, while asking for C loops through both and returns false.
	 */
	public boolean hasChangesFor(VersionedModelObject modelObject) {
		if (modelObject == null) {
			return false;
		}
		if (promoteViewer == null) {
			return false;
		}
		IStructuredContentProvider contentProvider = (IStructuredContentProvider) promoteViewer
				.getContentProvider();
		if (contentProvider == null) {
			return false;
		}
		for (Object c : contentProvider.getElements(promoteViewer.getInput())) {
			if (c instanceof VersionedChange
					&& modelObject.equals(((VersionedChange) c)
							.getModelObject())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the object's promotion change, the same element PendingChangesContentProvider builds
	 * as its row, then focuses the table; null is ignored.
	 */
	public void selectModelObject(VersionedModelObject modelObject) {
		if (modelObject == null) {
			return;
		}
		VersionedChangeDecorator decorator = modelObject
				.getDecorator(VersionedChangeDecorator.class, null);
		promoteViewer.setSelection(new StructuredSelection(decorator
				.getPromotionChange()));
		promoteViewer.getTable().setFocus();
	}

	/**
	 * Open handler for the promote table: reveals the first selected row's model object on the
	 * dashboard, skipping an empty selection and deleted objects.
	 */
	public class NavigateOpenListener implements IOpenListener {
		public void open(OpenEvent event) {
			IStructuredSelection selection = (IStructuredSelection) promoteViewer
					.getSelection();
			VersionedChange selected = (VersionedChange) selection
					.getFirstElement();
			if (selected == null || selected.getModelObject().isDeleted()) {
				return;
			}
			VersionedModelObject revealed = selected.getModelObject();
			reveal(revealed);
		}
	}

}

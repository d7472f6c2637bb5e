/*
 * Lists the locally changed model objects as VersionedChange rows in a table, inside a titled
 * group with a help text and a help action. Rows come from OutgoingChangesContentProvider
 * evaluated on the admin console root and are sorted by VersionedChangeComparator. The
 * outgoing-list callbacks schedule an asynchronous refresh, while promotable-list changes are
 * ignored here. Opening a row reveals its model object on the dashboard. The owning page uses
 * hasChangesFor and selectModelObject to find and select an item.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.CommitOutgoingChangesAccessControl;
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

public class OutgoingChangesSection extends AbstractOutgoingChangesSection {

	/**
	 * Created in doCreateControls and null before it; it is also the selection provider that
	 * drives the details section.
	 */
	private TransTableViewer localChangesViewer;

	public OutgoingChangesSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		TransGroup main = new TransGroup("changesgroup", getDashboard().getBranding(), parent);

		// Two columns, so the help label and the table, each spanning two cells, run across the
		// full group width.
		main.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(2, false)));
		main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		main.setText(getDashboard().getConfiguration().get(
				OutgoingChangesKeys.LOCAL_CHANGES_CHANGES_GROUP));
		main.addDisposeListener(new UnregisterChangesDisposeListener(this));
		main.setAccessControl(new CommitOutgoingChangesAccessControl());

		main.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_local_changes));

		TransLabel label = new TransLabel(getDashboard().getBranding(), main);
		label.setLayoutData(GridLayoutUtil.toWrapData(new GridData(SWT.FILL,
				SWT.FILL, true, false, 2, 1)));
		label.setText(getDashboard().getConfiguration().get(
				OutgoingChangesKeys.LOCAL_CHANGES_HELP));

		localChangesViewer = new VersionedChangeVisualization(getDashboard(),
				ImageSize.SIZE_48x48).createViewer(main);
		localChangesViewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The content provider must be set before setInput, since a JFace content viewer rejects
		// input without one; the comparator is also in place, so the first fill is already sorted.
		localChangesViewer.setContentProvider(new OutgoingChangesContentProvider());
		localChangesViewer.setComparator(new VersionedChangeComparator(
				getDashboard()));
		localChangesViewer.setInput(AdminConsoleRoot.getRoot());
		localChangesViewer.addOpenListener(new NavigateOpenListener());
		return main;
	}

	public ISelectionProvider getSelectionProvider() {
		return localChangesViewer;
	}

	/**
	 * Both outgoing callbacks ignore their arguments and simply recompute the whole table.
	 */
	public void outgoingObjectsListChanged(Set<VersionedModelObject> modelObjects) {
		refreshLocalChanges();
	}

	public void outgoingObjectUpdatedAgain(VersionedModelObject modelObject) {
		refreshLocalChanges();
	}

	/**
	 * Left empty: this table shows only local changes, so promotion updates do not affect it.
	 */
	public void promotableObjectsListChanged(Set<VersionedModelObject> modelObjects) {
	}

	public void refreshLocalChanges() {
		// Checked before scheduling because getDisplay on a disposed control throws an SWT
		// exception.
		final Control control = localChangesViewer.getControl();
		if (control.isDisposed())
			return;
		// asyncExec lets callers on any thread request a refresh; the runnable runs later on the
		// UI thread.
		control.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Checked again because the table may have been disposed between scheduling and
				// running.
				if (localChangesViewer.getControl().isDisposed())
					return;
				// refresh(true) also updates the labels of rows that stay in the table, not only
				// added or removed rows.
				localChangesViewer.refresh(true);
			}
		});
	}

	/**
	 * Recomputes the rows from the content provider rather than reading table items, and matches
	 * by equals on each change's model object. Returns false for a null object, before the viewer
	 * exists, or without a content provider. Example: if the provider yields changes for objects A
	 * and B, hasChangesFor(B) returns true at the second element, and any other object returns
	 * false after the loop.
	 */
	public boolean hasChangesFor(VersionedModelObject modelObject) {
		if (modelObject == null) {
			return false;
		}
		if (localChangesViewer == null) {
			return false;
		}
		IStructuredContentProvider contentProvider = (IStructuredContentProvider)localChangesViewer
				.getContentProvider();
		if (contentProvider == null) {
			return false;
		}
		for (Object c : contentProvider.getElements(localChangesViewer
				.getInput())) {
			if (c instanceof VersionedChange
					&& modelObject.equals(((VersionedChange) c)
							.getModelObject())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the row for the object's local change, taken from its VersionedChangeDecorator; a
	 * null object is ignored. The table gets focus afterwards so the selection shows as active.
	 */
	public void selectModelObject(VersionedModelObject modelObject) {
		if (modelObject == null) {
			return;
		}
		VersionedChangeDecorator decorator = modelObject
				.getDecorator(VersionedChangeDecorator.class, null);
		localChangesViewer.setSelection(new StructuredSelection(decorator
				.getLocalChange()));
		localChangesViewer.getTable().setFocus();
	}

	/**
	 * Handles opening a row, such as by double-click, by revealing that row's model object; an
	 * empty selection or a deleted object is skipped.
	 */
	public class NavigateOpenListener implements IOpenListener {
		public void open(OpenEvent event) {
			IStructuredSelection selection = (IStructuredSelection) localChangesViewer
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

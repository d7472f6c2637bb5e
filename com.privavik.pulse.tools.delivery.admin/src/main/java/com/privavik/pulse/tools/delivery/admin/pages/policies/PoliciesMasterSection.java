/*
 * Builds the master group of a policies page: a sorted table of policies with add, remove,
 * duplicate, optional set-default and help actions. The subclass supplies the table visualization,
 * content provider, comparator and actions. The selection-aware actions are registered on the
 * table, so row changes drive their enablement. Other sections attach through
 * addSelectionChangedListener. When the table is disposed, this section removes itself from the
 * shared data service and from the console root.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransUpdatingSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableVisualization;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class PoliciesMasterSection implements IDetailsSection, IVersionedModelObjectListener<VersionedModelObject> {

	private final IAdminDashboard dashboard;

	private TransGroup group;
	private TransTableViewer policiesViewer;
	protected ITransUpdatingSelectionAwareAction removeAction;
	protected ITransUpdatingSelectionAwareAction duplicateAction;
	protected ITransUpdatingSelectionAwareAction setDefaultAction;

	public PoliciesMasterSection(final Composite details, final IAdminDashboard dashboard) {
		this.dashboard = dashboard;
		group = new TransGroup("mastergroup", dashboard.getBranding(), details);
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		group.setLayoutData(gd);
		// The parent composite must be a PoliciesDetailsPage, or this cast throws; the page
		// supplies the group caption.
		group.setText(((PoliciesDetailsPage)details).getMasterGroupLabel());
		setupGroupLayout(group, layout);
		// The viewer must exist before the layout data, content provider and comparator are
		// applied; the subclass hooks can only adjust these, not skip them.
		policiesViewer = getTableVisualization().createViewer(group);
		GridData tgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tgd.heightHint = 152;
		setupTableLayout(policiesViewer, tgd);
		policiesViewer.setContentProvider(getTableContentProvider());
		policiesViewer.setComparator(getTableViewerComparator());
		// What a subclass registers on the console's shared services goes when the page is disposed.
		policiesViewer.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// The inbound-objects listener is removed only when the subclass implements that
				// interface. The versioned-object listener is always removed, since this class
				// implements it.
				if (PoliciesMasterSection.this instanceof IInboundModelObjectsListener)
					DeliveryDataService.getInstance().removeInboundModelObjectsListener((IInboundModelObjectsListener) PoliciesMasterSection.this);
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(PoliciesMasterSection.this);
			}
		});
		group.addAction(getAddAction());
		removeAction = getRemoveAction(group);
		// Once registered on the table, the remove action is told of every selection change and
		// keeps its own enabled state.
		policiesViewer.addSelectionChangedListener(removeAction);
		group.addAction(removeAction);
		duplicateAction = getDuplicateAction(group);
		group.addAction(duplicateAction);
		policiesViewer.addSelectionChangedListener(duplicateAction);
		setDefaultAction = getDefaultAction(group);
		// A subclass may return null to leave out set-default; then neither it nor its separator
		// is added. The toolbar order is add, remove, duplicate, then optionally separator and
		// set-default, then separator and help.
		if (setDefaultAction != null) {
			policiesViewer.addSelectionChangedListener(setDefaultAction);
			group.addAction(new TransSeparator());
			group.addAction(setDefaultAction);
		}
		group.addAction(new TransSeparator());
		group.addAction(getHelpAction());
	}
	

	protected void setupGroupLayout(TransGroup group, GridLayout layout) {
		group.setLayout(layout);		
	}


	protected void setupTableLayout(TransTableViewer viewer, GridData gd) {
		viewer.getTable().setLayoutData(gd);
		
	}


	public Control getControl() {
		return group;
	}

	protected IAdminDashboard getDashboard() {
		return dashboard;
	}

	protected TransTableViewer getPoliciesViewer() {
		return policiesViewer;
	}
	public void setMasterNode(AbstractMasterNode masterNode) {
		// The content provider chooses the rows, so any new input object works; setInput makes
		// JFace refresh the table.
		policiesViewer.setInput(new Object());
		// getElementAt gives null when the table has no rows; the selection is then left as it
		// was.
		Object first = policiesViewer.getElementAt(0);
		if (first != null) {
			policiesViewer.setSelection(new StructuredSelection(first));
		}
	}
	
	public void setSelection(Object object) {
		policiesViewer.setSelection (new StructuredSelection(object));
	}
	/**
	 * When the table is empty, this sets an explicit empty selection so listeners still get a
	 * change. RemovePolicyAction, for example, disables itself on an empty selection.
	 */
	public void selectFirst() {
		Object first = policiesViewer.getElementAt(0);
		if (first != null) {
			policiesViewer.setSelection(new StructuredSelection(first));
		} else {
			policiesViewer.setSelection(new StructuredSelection());
		}
	}
	
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Listeners are added only while the table exists and is not disposed; otherwise the call
		// does nothing.
		if (policiesViewer != null && policiesViewer.getTable() != null && !policiesViewer.getTable().isDisposed()) {
			policiesViewer.addSelectionChangedListener(listener);
		}		
	}

	
	protected abstract ITransAction getAddAction();
	protected abstract ITransAction getHelpAction();	
	protected abstract ITransUpdatingSelectionAwareAction getRemoveAction(TransGroup group);
	/**
	 * May return null, which drops the set-default action from the toolbar.
	 */
	protected abstract ITransUpdatingSelectionAwareAction getDefaultAction(TransGroup group);
	protected abstract ITransUpdatingSelectionAwareAction getDuplicateAction(TransGroup group);
	protected abstract TransTableVisualization<?> getTableVisualization();
	protected abstract IStructuredContentProvider getTableContentProvider();
	protected abstract ViewerComparator getTableViewerComparator();
}

package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.client.trans.ui.TransRadioTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TransComboWithDetails;
import com.privavik.pulse.tools.delivery.admin.pages.policies.TransPolicyComboWithDetails;
import com.privavik.pulse.tools.delivery.admin.pages.policies.TransToggleWithDetails;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;

/**
 * Section that edits a versioned model object. Edits made in its widgets are applied to the
 * object under its lock and persisted (applyChanges); changes of the object made elsewhere reach
 * the section through modelUpdated, on the UI thread. Widget events are not applied while the
 * section refreshes itself or is marked as updating, and the section is not told of the changes
 * it applies itself. The section listens to its model object; a subclass may register it with
 * other objects too.
 */
public abstract class ConsoleVersionedModelObjectSection<E extends VersionedModelObject>
		extends ConsoleModelObjectSection<E> implements IVersionedModelObjectListener<VersionedModelObject> {

	private boolean updating;
	private boolean applying;

	public ConsoleVersionedModelObjectSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	public Control createControls(Composite parent) {
		parent.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (getModelObject() != null) {
					getModelObject().removeVersionedModelObjectListener(ConsoleVersionedModelObjectSection.this);
				}
			}
		});
		return doCreateControls(parent);
	}

	protected abstract Control doCreateControls(Composite parent);

	/**
	 * The object or one of its parts changed; updatedObjects are the changed parts.
	 */
	protected abstract void modelUpdated(ModelObject... updatedObjects);

	public void setModelObject(E modelObject) {
		if (getModelObject() != null) {
			getModelObject().removeVersionedModelObjectListener(this);
		}
		super.setModelObject(modelObject);
		if (modelObject != null) {
			modelObject.addVersionedModelObjectListener(this);
		}
	}

	/**
	 * Shows the model object's current values again, as a refresh.
	 */
	public void updateFromModel() {
		super.setModelObject(getModelObject());
	}

	/**
	 * While true, widget events are taken as programmatic and not applied to the model.
	 */
	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	private boolean isIgnoringEvents() {
		return updating || isRefreshing();
	}

	public void applyChanges(IApplyModelChanges<E> applier) {
		apply(applier);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void apply(IApplyModelChanges applier) {
		E model = getModelObject();
		if (model == null) {
			return;
		}
		boolean wasApplying = applying;
		model.lock();
		try {
			applying = true;
			ModelObject[] changed = applier.apply(model);
			if (changed != null && changed.length > 0) {
				model.persist(changed);
			}
		} finally {
			applying = wasApplying;
			model.unlock();
		}
	}

	public <F extends VersionedModelObject> void addApplyingModifyListener(TransText text,
			final IApplyModelChanges<F> applier) {
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (!isIgnoringEvents()) {
					apply(applier);
				}
			}
		});
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(Button button,
			IApplyModelChanges<F> applier) {
		button.addSelectionListener(new ApplyingSelectionAdapter(applier));
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(TransCheckbox checkBox,
			IApplyModelChanges<F> applier) {
		checkBox.addSelectionListener(new ApplyingSelectionAdapter(applier));
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(TransRadio button,
			IApplyModelChanges<F> applier) {
		button.addSelectionListener(new ApplyingSelectionAdapter(applier));
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(Spinner spinner,
			IApplyModelChanges<F> applier) {
		spinner.addSelectionListener(new ApplyingSelectionAdapter(applier));
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(TransToggleWithDetails toggle,
			IApplyModelChanges<F> applier) {
		toggle.addSelectionListener(new ApplyingSelectionAdapter(applier));
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(ComboViewer combo,
			IApplyModelChanges<F> applier) {
		combo.addSelectionChangedListener(new ApplyingSelectionChangedListener(applier));
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(TransTableViewer<?> viewer,
			IApplyModelChanges<F> applier) {
		viewer.addSelectionChangedListener(new ApplyingSelectionChangedListener(applier));
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(TransComboWithDetails combo,
			IApplyModelChanges<F> applier) {
		combo.addSelectionChangedListener(new ApplyingSelectionChangedListener(applier));
	}

	public <F extends VersionedModelObject> void addApplyingSelectionListener(TransPolicyComboWithDetails combo,
			IApplyModelChanges<F> applier) {
		combo.addSelectionChangedListener(new ApplyingSelectionChangedListener(applier));
	}

	public <F extends VersionedModelObject> void addApplyingCheckStateListener(TransCheckboxTableViewer viewer,
			final IApplyModelChanges<F> applier) {
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (!isIgnoringEvents()) {
					apply(applier);
				}
			}
		});
	}

	public <F extends VersionedModelObject> void addApplyingCheckStateListener(TransCheckbox checkBox,
			IApplyModelChanges<F> applier) {
		checkBox.addSelectionListener(new ApplyingSelectionAdapter(applier));
	}

	/**
	 * Applies when an element gets checked; the uncheck of the former element is not applied.
	 */
	public <F extends VersionedModelObject> void addApplyingRadioStateListener(TransRadioTableViewer viewer,
			final IApplyModelChanges<F> applier) {
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (event.getChecked() && !isIgnoringEvents()) {
					apply(applier);
				}
			}
		});
	}

	public <F extends VersionedModelObject> void addApplyingDropListener(DropTarget target,
			IApplyModelChangesOnDrop<F> applier) {
		target.addDropListener(new ApplyingDropListener<F>(applier));
	}

	/**
	 * Shows the error decoration with the message; a null message hides it.
	 */
	protected void showErrorDecorator(ControlDecoration decoration, String message) {
		if (message == null) {
			decoration.hide();
			return;
		}
		decoration.setDescriptionText(message);
		decoration.setImage(FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
		decoration.show();
	}

	/**
	 * The pending errors whose ids are among the section's error ids.
	 */
	protected Map<String, CommitError> getLocalErrors(Map<String, CommitError> errors, String[] sectionErrors) {
		Map<String, CommitError> result = new HashMap<String, CommitError>();
		for (String id : sectionErrors) {
			if (errors.containsKey(id)) {
				result.put(id, errors.get(id));
			}
		}
		return result;
	}

	/**
	 * The group shows no error when none of the section's errors is pending, the title of the
	 * error when one is, and the multiple-errors text when more are.
	 */
	protected void setGroupError(PendingErrors errors, TransGroup group, String[] sectionErrors) {
		Map<String, CommitError> local = getLocalErrors(errors.getErrors(), sectionErrors);
		if (local.isEmpty()) {
			group.hideErrorMessage();
		} else if (local.size() > 1) {
			group.setErrorMessage(getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_GROUP_MULTIPLE_ERRORS));
		} else {
			group.setErrorMessage(local.values().iterator().next().getTitle());
		}
	}

	private void modelUpdatedOnUI(final ModelObject... updatedObjects) {
		if (applying) {
			return;
		}
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					modelUpdatedOnUI(updatedObjects);
				}
			});
			return;
		}
		boolean wasUpdating = updating;
		updating = true;
		try {
			modelUpdated(updatedObjects);
		} finally {
			updating = wasUpdating;
		}
	}

	private final class ApplyingSelectionAdapter extends SelectionAdapter {
		private final IApplyModelChanges<?> applier;

		ApplyingSelectionAdapter(IApplyModelChanges<?> applier) {
			this.applier = applier;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			if (!isIgnoringEvents()) {
				apply(applier);
			}
		}
	}

	private final class ApplyingSelectionChangedListener implements ISelectionChangedListener {
		private final IApplyModelChanges<?> applier;

		ApplyingSelectionChangedListener(IApplyModelChanges<?> applier) {
			this.applier = applier;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			if (!isIgnoringEvents()) {
				apply(applier);
			}
		}
	}

	/**
	 * Base of widget listeners that apply a change of this section's model object.
	 */
	protected class ApplyModelChangesListener<F extends VersionedModelObject> {
		private final IApplyModelChanges<F> applier;

		public ApplyModelChangesListener(IApplyModelChanges<F> applier) {
			this.applier = applier;
		}

		/**
		 * True while the section refreshes its widgets or is marked as updating.
		 */
		protected boolean isRefreshing() {
			return isIgnoringEvents();
		}

		protected void apply() {
			ConsoleVersionedModelObjectSection.this.apply(applier);
		}
	}

	/**
	 * Hands the drop event to the change, then applies it.
	 */
	protected class ApplyingDropListener<F extends VersionedModelObject> extends DropTargetAdapter {
		private final IApplyModelChangesOnDrop<F> applier;

		public ApplyingDropListener(IApplyModelChangesOnDrop<F> applier) {
			this.applier = applier;
		}

		/**
		 * A plain drag copies where the drop target allows it, so the source keeps its file.
		 */
		@Override
		public void dragEnter(DropTargetEvent event) {
			if (event.detail == DND.DROP_DEFAULT && (event.operations & DND.DROP_COPY) != 0) {
				event.detail = DND.DROP_COPY;
			}
		}

		@Override
		public void dragOperationChanged(DropTargetEvent event) {
			dragEnter(event);
		}

		@Override
		public void drop(DropTargetEvent event) {
			applier.setEvent(event);
			apply(applier);
		}
	}

	public void modelAdded(VersionedModelObject target) {
	}

	public void modelUpdated(VersionedModelObject target, ModelObject... changedObjects) {
		modelUpdatedOnUI(changedObjects);
	}

	public void modelCommitted(VersionedModelObject target) {
	}

	public void modelPromoted(VersionedModelObject target) {
	}

	public void modelReceivedInboundChanges(VersionedModelObject target) {
		modelUpdatedOnUI(target);
	}
}

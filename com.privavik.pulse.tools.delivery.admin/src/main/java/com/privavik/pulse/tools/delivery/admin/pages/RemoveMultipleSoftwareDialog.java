/*
 * Shows the given software in a check-box table and returns the checked entries when the user
 * confirms. Select-all and deselect-all header actions flip every row's check flag. Three
 * selection listeners on the viewer recompute the Remove button and both actions' enablement from
 * the check flags. Remove starts disabled and is enabled only while at least one row is checked.
 * Pressing it copies the checked model objects into toRemove, which the caller reads with
 * getToRemove.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransTableItem;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.SelectedExtraSoftwareContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.SelectedSoftwareVisualization;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Displays a dialog with a table of software that the user may select to remove
 */
public class RemoveMultipleSoftwareDialog extends TransDialog {

	public enum DeliveryGroupColumn { GROUP_NAME; }
	
	
	private class DeselectAllAction implements ITransSelectionAwareAction {
		
		/**
		 * Starts false because no row is checked when the dialog opens.
		 */
		boolean enabled = false;

		public Image getImage() {
			return dashboard.getImages().get(AdminConsoleKeys.COMMON_DESELECT_ALL_ACTION_IMAGE_16);
		}

		public String getText() {
			return "Deselect all";
		}

		/**
		 * Check flags are set on the items directly, so the table is redrawn by hand. The empty
		 * selection is then set through the viewer, whose listeners are where the button and
		 * action states get recomputed from the flags.
		 */
		public void run(int index, int direction) {
			TransTableItem[] itemArray = softwareViewer.getTable().getItems();
			for(TransTableItem item : itemArray){
				item.checked = false;
			}
			softwareViewer.getTable().redraw();
			softwareViewer.setSelection(new StructuredSelection());
			header.redraw();
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			boolean oldEnabled = enabled;
			boolean newEnabled = !getCheckedItems().isEmpty();
			// The header is redrawn only when the state flips, for example from no checked rows to
			// one.
			if (oldEnabled!=newEnabled){
				enabled = newEnabled; 
				header.redraw();
			}
		}		
	}

	private class SelectAllAction implements ITransSelectionAwareAction {
		
		/**
		 * Starts true so the action is available before any selection event has run.
		 */
		private boolean enabled = true;

		public Image getImage() {
			return dashboard.getImages().get(AdminConsoleKeys.COMMON_SELECT_ALL_ACTION_IMAGE_16);
		}

		public String getText() {
			return "Select all";
		}

		public void run(int index, int direction) {
			TransTableItem[] itemArray = softwareViewer.getTable().getItems();
			for (TransTableItem item : itemArray) {
				item.checked = true;
			}
			softwareViewer.getTable().redraw();
			softwareViewer.setSelection(new StructuredSelection());
			header.redraw();
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Example: 3 rows with 3 checked gives false; uncheck one and 2 != 3 turns it back on.
		 * With an empty table it starts true and only turns false once a selection event arrives.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			boolean oldEnabled = enabled;
			boolean newEnabled = getCheckedItems().size() != softwareViewer.getTable().getItems().length;
			if (oldEnabled != newEnabled) {
				enabled = newEnabled;
				header.redraw();
			}
		}

	}

	private final class SoftwareSelectionChangedListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			// Runs on each selection event, reading check flags rather than the selection.
			okButton.setEnabled(!getCheckedItems().isEmpty());
		}
	}
	
	private List<ModelObject> toRemove;
	private TransTableViewer softwareViewer;
	private Button okButton;
	private IAdminDashboard dashboard;
	/**
	 * Handed to the viewer as-is; the content provider decides which rows it yields.
	 */
	private Object input;
	private TransHeaderWithActions header;

	protected RemoveMultipleSoftwareDialog(ITransDialogBrandingProvider branding,
                                           Shell parentShell, Object softwareList, IAdminDashboard dashboard) {
		super(branding, parentShell);
		this.input = softwareList;
		this.dashboard = dashboard;
	}

	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Remove Multiple Software");
	}

	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, "Remove", true);
		// Disabled until a selection event reports a checked row.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	
	@Override
	protected Control createDialogArea(final Composite parent) {
		
		TransComposite mainComposite = new TransComposite("mainComposite", getBranding(), parent);
		
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.widthHint = 450;
		mainComposite.setLayoutData(layoutData);
		mainComposite.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		mainComposite.setBackgroundContributor(this);
		
		header = new TransHeaderWithActions("actionsHeader", getBranding(), mainComposite);
		header.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		SelectAllAction selectAllAction = new SelectAllAction();
        header.addAction(selectAllAction);

		DeselectAllAction deselectAllAction = new DeselectAllAction();
        header.addAction(deselectAllAction);

		header.setText("Select the software you want to remove");

		// SWT.CHECK gives each row the check box whose state the actions and getCheckedItems read.
		softwareViewer = new SelectedSoftwareVisualization(dashboard, ImageSize.SIZE_16x16, false,
				SWT.BORDER | SWT.CHECK).createViewer(mainComposite);
		softwareViewer.getTable().setBackgroundContributor(this);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 400;
		gridData.heightHint = 300;
		softwareViewer.getTable().setLayoutData(gridData);
		softwareViewer.setContentProvider(new SelectedExtraSoftwareContentProvider(false, false));
		softwareViewer.setInput(input);
		// All three listeners recompute from check flags on each selection event, not from the
		// selection itself.
		softwareViewer.addSelectionChangedListener(new SoftwareSelectionChangedListener());
		softwareViewer.addSelectionChangedListener(deselectAllAction);
		softwareViewer.addSelectionChangedListener(selectAllAction);
		
		return mainComposite;
	}


	/**
	 * Null until Remove is pressed, so it stays null after Cancel.
	 */
	public List<ModelObject> getToRemove() {
		return toRemove;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Gathered before delegating to super, while the table's items are still there to
			// read.
			toRemove = getCheckedItems();
		}
		super.buttonPressed(buttonId);
	}
	
	/**
	 * Walks rows in table order and casts each checked row's data to ModelObject; returns an empty
	 * list, not null, when nothing is checked.
	 */
	private List<ModelObject> getCheckedItems() {
		List<ModelObject> checkedItems = new ArrayList<ModelObject>();
		for(TransTableItem item : softwareViewer.getTable().getItems()) {
			if (item.checked) {
				checkedItems.add((ModelObject)item.getData());
			}
		}			
		return checkedItems;
	}
	
}

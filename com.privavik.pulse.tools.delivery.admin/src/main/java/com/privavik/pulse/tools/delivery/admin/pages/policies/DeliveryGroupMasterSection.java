/*
 * Shows delivery groups as a table on a policies page and provides add, duplicate, remove and help
 * actions for them. The constructor registers the section for inbound model changes and versioned
 * model events. When an event concerns a delivery group, delivery package or (for the versioned
 * events) system configuration, a table refresh is queued on the display thread and the remove and
 * duplicate actions recompute their enablement. Add and duplicate share one dialog that checks
 * name, web address and, when adding, description on every keystroke, and enables OK only when all
 * checks pass. Duplicate rebuilds the group from its stored user-experience.xml under a new id,
 * name and web address and copies its other local files. Remove marks a group deleted, and is
 * offered only while no active package uses the group.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.IVersionedContent;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransUpdatingSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DeliveryGroupMasterSection extends
		PoliciesMasterSection implements IInboundModelObjectsListener {

	/**
	 * After the superclass builds the section, this registers itself with both the delivery data
	 * service and the admin console root. The handlers below do their widget work inside asyncExec
	 * runnables on the table's display.
	 */
	public DeliveryGroupMasterSection(final Composite parent,
			IAdminDashboard dashboard) {
		super(parent,dashboard);
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
	}

	@Override
	protected TransTableVisualization<?> getTableVisualization() {
		return new DeliveryGroupVisualization(getDashboard());
	}
	
	@Override
	protected IStructuredContentProvider getTableContentProvider() {
		return new DeliveryGroupContentProvider();
	}

	@Override
	protected ViewerComparator getTableViewerComparator() {
		return new DeliveryGroupViewerComparator();
	}

	@Override
	protected ITransAction getAddAction() {
		return new AddDeliveryGroupAction(getDashboard());
	}
	
	@Override
	protected ITransUpdatingSelectionAwareAction getRemoveAction(TransGroup group) {
		return new RemoveDeliveryGroupAction(getDashboard(),group);
	}
	
	/**
	 * Returns null, so delivery groups get no default action.
	 */
	@Override
	protected ITransUpdatingSelectionAwareAction getDefaultAction(TransGroup group) {
		return null;
	}
	
	@Override
	protected ITransUpdatingSelectionAwareAction getDuplicateAction(TransGroup group) {
		return new DuplicateDeliveryGroupAction(getDashboard(), group);
	}
	
	/**
	 * Keeps only the delivery groups and packages from the two sets and returns when neither set
	 * has any. System configuration is not checked here, unlike in the versioned handlers.
	 * Example: added holds one DeliveryPackage and removed is empty, so added gets one entry and a
	 * refresh is queued.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> addedObjects,
			Set<ModelObject> removedObjects) {
		List<ModelObject> removed = new ArrayList<ModelObject>();
		List<ModelObject> added = new ArrayList<ModelObject>();
		containsInterestingObject(addedObjects,added);
		containsInterestingObject(removedObjects,removed);
		if (removed.isEmpty() && added.isEmpty()) {
			return ;
		}
		// SWT throws if getDisplay is called on a disposed table, so nothing is queued once the
		// section's table is gone.
		if (!getPoliciesViewer().getTable().isDisposed()) {
			// asyncExec returns at once and runs the block later on the UI thread. Enablement is
			// recomputed from the selection after the refresh because a removed group may no
			// longer be selected. selectFirst then moves the selection to the first row.
			getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
				public void run() {
					getPoliciesViewer().refresh(true);
					IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
					removeAction.updateEnablement(selection);
					duplicateAction.updateEnablement(selection);
					selectFirst();
				}
			});
		}
	}
	
	/**
	 * Queues at most one refresh per call: the first saved object of a watched type schedules it
	 * and the loop stops. Example: for [other, DeliveryGroup, DeliveryPackage] one runnable is
	 * posted. Unlike the inbound handlers, this keeps the current selection and does not call
	 * selectFirst.
	 */
	public void modelUpdated(VersionedModelObject parent, ModelObject... savedObjects) {
		for (ModelObject m: savedObjects) {
			if (m instanceof DeliveryGroup || m instanceof SystemConfiguration || m instanceof DeliveryPackage) {
				// A disposed table also ends the loop, so no later object is looked at.
				if (getPoliciesViewer().getTable().isDisposed())
					break;
				getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
					public void run() {
						getPoliciesViewer().refresh(true);
						IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
						removeAction.updateEnablement(selection);
						duplicateAction.updateEnablement(selection);
					}
				});
				break;
			}
		}
	}

	/**
	 * Same refresh as for saved objects, but it is decided by the type of the single added parent.
	 */
	public void modelAdded(VersionedModelObject parent) {
		if (parent instanceof DeliveryGroup || parent instanceof SystemConfiguration || parent instanceof DeliveryPackage) {
			if (getPoliciesViewer().getTable().isDisposed())
				return ;
			getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
				public void run() {
					getPoliciesViewer().refresh(true);
					IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
					removeAction.updateEnablement(selection);
					duplicateAction.updateEnablement(selection);
				}
			});
		}
	}

	/**
	 * Commits do not change the table, so nothing is refreshed.
	 */
	public void modelCommitted(VersionedModelObject parent) {
	}

	/**
	 * Promotions are likewise ignored.
	 */
	public void modelPromoted(VersionedModelObject parent) {
	}

	/**
	 * Refreshes for an incoming change to a watched parent, then selects the first row, as the
	 * inbound set handler does.
	 */
	public void modelReceivedInboundChanges(VersionedModelObject parent) {
		if (parent instanceof DeliveryGroup || parent instanceof SystemConfiguration || parent instanceof DeliveryPackage) {
			if (getPoliciesViewer().getTable().isDisposed())
				return ;
			getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
				public void run() {
					getPoliciesViewer().refresh(true);
					IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
					removeAction.updateEnablement(selection);
					duplicateAction.updateEnablement(selection);
					selectFirst();
				}
			});
		}
	}
	
	/**
	 * Appends to result every DeliveryGroup or DeliveryPackage in set, in the set's iteration
	 * order, and returns nothing. The caller checks whether the lists are empty. set must not be
	 * null, because the for-each would throw on it.
	 */
	private void containsInterestingObject(Set<ModelObject> set, List<ModelObject> result) {
		for (ModelObject m: set) {
			if (m instanceof DeliveryGroup || m instanceof DeliveryPackage) {
				result.add(m);
			}
		}
	}
	
	@Override
	protected void setupGroupLayout(TransGroup group, GridLayout layout) {
		layout.horizontalSpacing = 4;
		// Two columns match the table's horizontalSpan of 2 set in setupTableLayout, so the table
		// takes a full row of the group.
		layout.numColumns = 2;
		layout.verticalSpacing = 2;
		super.setupGroupLayout(group, layout);
	}

	@Override
	protected void setupTableLayout(TransTableViewer viewer, GridData data) {
		data.horizontalSpan = 2;
		super.setupTableLayout(viewer, data);
	}

	@Override
	protected ITransAction getHelpAction() {
		return new DeliveryHelpAction(getDashboard(), AdminHelpLink.groups_delivery_groups);
	}

	/**
	 * Opens the dialog in ADD mode with no initial values. On OK it builds a DeliveryGroup from
	 * the entered name, web address and description, gives it a freshly generated id, and creates
	 * it through the delivery data service. Cancel leaves everything unchanged.
	 */
	public class AddDeliveryGroupAction extends AddPolicyAction {
		
		public AddDeliveryGroupAction(IAdminDashboard dashboard) {
			super(dashboard);
		}

		public void run(int x, int y) {
			ITransDialogBrandingProvider transDialogBrandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
			String dialogTitle = getDashboard().getConfiguration().get(DeliveryGroupKeys.ADD_GROUP_TITLE);
			
			NewDeliveryGroupDialog dialog = new NewDeliveryGroupDialog(
					transDialogBrandingProvider, getControl().getShell(),
					null, null, dialogTitle, new NewDeliveryGroupInputValidator(), NewDeliveryGroupDialogMode.ADD);
			if (dialog.open() == TransDialog.OK) {
				DeliveryGroup newObj = new DeliveryGroup();
				newObj.setName(dialog.getName());
				newObj.setWebAddress(dialog.getWebAddress());
				newObj.setDescription(dialog.getDescription());
				newObj.setId(GenerateID.generateDeliveryGroupID());
				// The table is refreshed and the new group selected only when create returned
				// normally. A failure is passed to the error service with the entered name, and
				// the table is left untouched.
				boolean created = false;
				try {
					DeliveryDataService.getInstance().create(newObj);
					created = true;
				} catch (Exception e) {
					DeliveryErrorService.getDefault().handle(IStatus.ERROR,0,"Could not create access policy [" + dialog.getName() + "]",e);
				}
				if (created) {
					getPoliciesViewer().refresh();
					getPoliciesViewer().setSelection(new StructuredSelection(newObj));
				}
			}
		}

		@Override
		protected TextKey getActionTextKey() {
			return DeliveryGroupKeys.ADD_GROUP_LABEL;
		}
		
	}
	
	public class DuplicateDeliveryGroupAction extends DuplicatePolicyAction {

		private final TransGroup group;

		public DuplicateDeliveryGroupAction(IAdminDashboard dashboard, TransGroup group) {
			super(dashboard, group);
			this.group = group;
		}
		
		public void run(int x, int y) {
			// Does nothing unless the first selected element is a DeliveryGroup. The dialog opens
			// in DUPLICATE mode with the original's name and web address filled in, and those
			// values go through the same checks as typed text.
			IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
			if (selection.isEmpty() || !(selection.getFirstElement() instanceof DeliveryGroup)) {
				return ;
			}
			DeliveryGroup element = (DeliveryGroup) selection.getFirstElement();
			
			ITransDialogBrandingProvider transDialogBrandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
			String dialogTitle = getDashboard().getConfiguration().get(DeliveryGroupKeys.DUPLICATE_INPUT_TITLE);
			NewDeliveryGroupDialog dialog = new NewDeliveryGroupDialog(
					transDialogBrandingProvider, getControl().getShell(),
					element.getName(), element.getWebAddress(),
					dialogTitle,
					new NewDeliveryGroupInputValidator(),
					NewDeliveryGroupDialogMode.DUPLICATE);
			if (dialog.open() == TransDialog.OK) {
				try {
					String newName = dialog.getName(); 
					String newWebAddress = dialog.getWebAddress();
					String newId = GenerateID.generateDeliveryGroupID();
					
					//copy all files local to the original 
					IVersionedContent file = DataService.getInstance().getCurrentFileFromLocalSystem(
								element.getRoot(), new Path("user-experience.xml"));
					
					IPath root = new Path(file.getPathOnLocalSystem().getPath()).removeLastSegments(1);
					
					// The new group is read from the original's stored file, so it carries all of
					// the original's saved settings, including its description, because the dialog
					// has no description field in this mode. Only id, name and web address are
					// overwritten before create.
					DeliveryGroup newObj = DeliveryMarshaller
							.getInstance().unmarshalFromFile(
									DeliveryGroup.class, file.getPathOnLocalSystem(),
									false);
					newObj.setId(newId);
					newObj.setName(newName);
					newObj.setWebAddress(newWebAddress);
					// The group is created first, and the other files are then written under the
					// new group's root.
					DeliveryDataService.getInstance().create(newObj);
					IVersionedContentProvider contentProvider = (IVersionedContentProvider) element.getContentProvider();
					// Walks every child path of the original's content provider and treats each as
					// a local file path. Entries ending in vc.meta are skipped.
					// user-experience.xml is skipped too, because create already wrote the new
					// group's copy. Each remaining file lands at the same relative path under the
					// new root.
					for (String path: contentProvider.getAllChildPaths()) {
						if (!path.endsWith("vc.meta")) {
							IPath relativePath = new Path(path).makeRelativeTo(root);
							if (!path.endsWith("user-experience.xml")) {
								InputStream is = null;
								CancellableOutputStream os = null;
								try {
									is = new FileInputStream(path);
									os = DataService.getInstance().getOutputStreamToLocalFile(newObj.getRoot(), relativePath);
									StreamServices.copy(is, os);
								}
								finally {
									if (is != null)
										is.close();
									if (os != null)
										os.close();
								}
							}
						}
					}
				}
				catch(Exception e) {
					DeliveryLog.io().log(Level.SEVERE, "Unable to duplicate "+element.getName(),e);
					TransMessageDialog.openError(
							new TransDialogBrandingProvider(getDashboard()),
							group.getShell(),
							getDashboard().getConfiguration().get(
									AdminConsoleKeys.COMMON_DUPLICATE_ERROR_TITLE),
							MessageFormat
									.format(getDashboard()
											.getConfiguration()
											.get(
													AdminConsoleKeys.COMMON_DUPLICATE_ERROR_MESSAGE),
											element.getName(), 
											e.getMessage()));
				}
			}
		}
		
		@Override
		protected TextKey getActionTextKey() {
			return DeliveryGroupKeys.DUPLICATE_ACTION_TEXT;
		}
		
		/**
		 * An empty selection has a null first element, and instanceof is false for null, so the
		 * action is disabled.
		 */
		@Override
		protected boolean shouldEnable(IStructuredSelection selection) {
			if (selection.getFirstElement() instanceof DeliveryGroup) {
				return true;
			}
			return false;
		}

	}
	
	/**
	 * ADD shows a required description field and reads it. DUPLICATE fills in name and web address
	 * from the original and shows no description field.
	 */
	enum NewDeliveryGroupDialogMode {
		ADD,
		DUPLICATE
	}
	
	/**
	 * Holds the entered values in plain string fields because JFace disposes the dialog's widgets
	 * when it closes. The text widgets cannot be read after open() returns.
	 */
	protected class NewDeliveryGroupDialog extends TransDialog {

		private IInputValidator validator;
		private TransText webAddressText;
		private ControlDecoration webAddressDecoration;		
		private TransText nameText;
		private ControlDecoration nameDecoration;		
		private TransText descriptionText;
		private ControlDecoration descriptionDecoration;		
		private String nameValue;
		private String webAddressValue;
		private String descriptionValue;
		/**
		 * The initial values are used only in DUPLICATE mode. In ADD mode they are passed as null.
		 */
		private final String initialName;
		private final String initialWebAddres;
		private final String dialogTitle;
		private final NewDeliveryGroupDialogMode mode;
	
		public NewDeliveryGroupDialog(
				ITransDialogBrandingProvider dialogBranding, Shell parentShell, String initialName, String initialWebAddres, String dialogTitle,
				IInputValidator validator, NewDeliveryGroupDialogMode mode) {
			super(dialogBranding, parentShell);
			this.initialName = initialName;
			this.initialWebAddres = initialWebAddres;
			this.dialogTitle = dialogTitle;
			this.validator = validator;
			this.mode = mode;
		}
	
		public String getName() {
			return nameValue;
		}
		
		public String getWebAddress() {
			return webAddressValue;
		}
	
		public String getDescription() {
			return descriptionValue;
		}
	
		/**
		 * Copies the text from the widgets for any button, Cancel included, before super closes
		 * the dialog. Callers read the values only after OK. In DUPLICATE mode descriptionValue
		 * stays null because no description widget exists.
		 */
		@Override
		protected void buttonPressed(int buttonId) {
			nameValue = nameText.getText();
			webAddressValue = webAddressText.getText();
			if (mode == NewDeliveryGroupDialogMode.ADD)
				descriptionValue = descriptionText.getText();
			super.buttonPressed(buttonId);
		}
	
		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(dialogTitle);
		}
	
		private GridLayout createGridLayout() {
			GridLayout dialogAreaLayout = new GridLayout(2, false);
			dialogAreaLayout.marginWidth = 0;
			dialogAreaLayout.marginHeight = 0;
			dialogAreaLayout.marginBottom = 10;
			dialogAreaLayout.marginLeft = 10;
			dialogAreaLayout.marginRight = 10;
			dialogAreaLayout.marginTop = 10;
			dialogAreaLayout.horizontalSpacing = 10;
			dialogAreaLayout.verticalSpacing = 10;
			return dialogAreaLayout;
		}
		
		/**
		 * Validation runs here because the OK button exists only after createButton. Focus goes to
		 * the name field.
		 */
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, getDialogBranding()
					.getOKButtonLabel(), true);
			createButton(parent, IDialogConstants.CANCEL_ID, getDialogBranding()
					.getCancelButtonLabel(), false);
			nameText.setFocus();
			validateInput();
		}
	
		@Override
		protected Control createDialogArea(Composite parent) {
			TransComposite dialogAreaComposite = new TransComposite("newgroup", getBranding(), parent); //$NON-NLS-1$
			dialogAreaComposite.setLayout(createGridLayout());
			dialogAreaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	
			TransLabel mainMessageLabel = new TransLabel(getBranding(), dialogAreaComposite);
			mainMessageLabel.setText(getDashboard().getConfiguration().get(DeliveryGroupKeys.ADD_GROUP_MESSAGE));
			// The message label spans both columns. Its width hint of 300 dialog units is
			// converted to pixels from the dialog font.
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			gridData.widthHint = convertHorizontalDLUsToPixels(300);
			mainMessageLabel.setLayoutData(gridData);
	
			TransLabel nameLabel = new TransLabel(getBranding(), dialogAreaComposite);
			nameLabel.setText(getDashboard().getConfiguration().get(DeliveryGroupKeys.ADD_GROUP_NAME_LABEL));
			nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	
			nameText = new TransText("name", getBranding(), dialogAreaComposite, SWT.SINGLE);
			gridData = getTextLayoutData();
			gridData.horizontalIndent = 6;
			nameText.setLayoutData(gridData);
			nameDecoration = new ControlDecoration(nameText, SWT.LEFT | SWT.TOP);
			nameDecoration.hide();
			nameText.addModifyListener(new TextModifyListener());
			
			TransLabel webAddrLabel = new TransLabel(getBranding(), dialogAreaComposite);
			webAddrLabel.setText(getDashboard().getConfiguration().get(DeliveryGroupKeys.ADD_GROUP_WEB_ADDRESS_LABEL));
			webAddrLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	
			webAddressText = new TransText("webaddress", getBranding(), dialogAreaComposite, SWT.SINGLE);
			gridData = getTextLayoutData();
			gridData.horizontalIndent = 6;
			webAddressText.setLayoutData(gridData);
			webAddressDecoration = new ControlDecoration(webAddressText, SWT.LEFT | SWT.TOP);
			webAddressDecoration.hide();
			webAddressText.addModifyListener(new TextModifyListener());
	
			// In DUPLICATE mode the setText calls below fire the modify listeners. validateInput
			// therefore runs before the OK button exists, and the null check on the button covers
			// that case.
			if (mode == NewDeliveryGroupDialogMode.ADD) {
				TransLabel descriptionLabel = new TransLabel(getBranding(), dialogAreaComposite);
				descriptionLabel.setText(getDashboard().getConfiguration().get(DeliveryGroupKeys.ADD_GROUP_DESCRIPTION_LABEL));
				descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
				
				descriptionText = new TransText("description", getBranding(), dialogAreaComposite, TransText.getStyleConstantsForAutoWrapWithScrolling());
				gridData = getTextLayoutData();
				gridData.horizontalIndent = 6;
				gridData.heightHint = 60;
				descriptionText.setLayoutData(gridData);
				descriptionDecoration = new ControlDecoration(descriptionText, SWT.LEFT | SWT.TOP);
				descriptionDecoration.hide();
				descriptionText.addModifyListener(new TextModifyListener());
			}
			else {
				nameText.setText(initialName);
				webAddressText.setText(initialWebAddres);
			}
			applyDialogFont(dialogAreaComposite);
			return dialogAreaComposite;
		}
	
		/**
		 * Each change re-runs every check. The name goes to the validator, which trims it. For the
		 * web address only the first failing check shows its message, in this order: empty, not
		 * unique, not valid, reserved. The description is required only in ADD mode. All
		 * decorations are updated before the OK button is set.
		 */
		protected void validateInput() {
			boolean isInError = false;
			if (validator != null) {
				String errorText = validator.isValid(nameText.getText());
				showError(nameDecoration, errorText);
				// The name check runs first, so assigning here cannot clear an error; later checks
				// only set it to true.
				isInError = errorText != null;
			}
			
			if (webAddressText.getText().length() == 0) {
				showError(webAddressDecoration, getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_WEB_ADDRESS_REQUIRED));
				isInError = true;
			} else if (!AdminConsoleRoot.getRoot().isDeliveryGroupWebAddressUnique(webAddressText.getText(), null)) {
				showError(webAddressDecoration, getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_WEB_ADDRESS_NOT_UNIQUE));
				isInError = true;
			} else if (!AdminConsoleRoot.getRoot().isWebAddressValid(webAddressText.getText())) {
				showError(webAddressDecoration, getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_WEB_ADDRESS_NOT_VALID));
				isInError = true;
			} else if (AdminConsoleRoot.getRoot().isWebAddressReserved(webAddressText.getText())) {
				showError(webAddressDecoration, getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_WEB_ADDRESS_RESERVED));
				isInError = true;
			} else {
				showError(webAddressDecoration, null);
			}
	
			if (mode == NewDeliveryGroupDialogMode.ADD) {	
				if (descriptionText.getText().length() == 0) {
					showError(descriptionDecoration, getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_DESCRIPTION_REQUIRED));
					isInError = true;
				} else {
					showError(descriptionDecoration, null);
				}
			}
			
			Control button = getButton(IDialogConstants.OK_ID);
			// The button state is changed only when it disagrees with the result. Example: the
			// button is enabled and isInError is true, so enabled equals isInError and the button
			// is disabled. A missing button is skipped.
			if (button != null && button.getEnabled() == isInError)
			{
				button.setEnabled(!isInError);
			}
		}
	
		/**
		 * A null errorText hides the decoration. Otherwise the text is shown with the registry's
		 * standard error image, which is set once and then reused.
		 */
		protected void showError(ControlDecoration decoration, String errorText) {
			if (errorText != null) {
				decoration.setDescriptionText(errorText);
				if (decoration.getImage() == null) {
					decoration.setImage(FieldDecorationRegistry.getDefault()
							.getFieldDecoration(
									FieldDecorationRegistry.DEC_ERROR).getImage());
				}
				decoration.show();
			} else {
				decoration.hide();
			}
		}
	
		protected GridData getTextLayoutData() {
			return new GridData(SWT.FILL, SWT.TOP, true, false);
		}
	
		private final class TextModifyListener implements ModifyListener {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		}
	
	}
	
	/**
	 * Follows the IInputValidator rule that null means valid and a message means invalid. Example:
	 * "  Sales " is trimmed to "Sales", which is then checked for uniqueness. Blank input returns
	 * the required message.
	 */
	private class NewDeliveryGroupInputValidator implements IInputValidator {
		
		public String isValid(String newText) {
			newText = newText.trim();
			if (newText.length() == 0) {
				return getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_TITLE_REQUIRED);
			} else if (!AdminConsoleRoot.getRoot().isDeliveryGroupNameUnique(newText, null)) {
				return getDashboard().getConfiguration().get(DeliveryGroupKeys.ERROR_POLICY_TITLE_NOT_UNIQUE);
			}
			return null;
		}
	}
	
	private class RemoveDeliveryGroupAction extends RemovePolicyAction {
		public RemoveDeliveryGroupAction(IAdminDashboard dashboard, TransGroup group) {
			super(dashboard, group);
		}

		/**
		 * Checks shouldEnable again, so a stale enabled state cannot remove a group that an active
		 * package still uses. After confirmation the group is not removed but flagged deleted and
		 * persisted, then the table is refreshed and the first row selected.
		 */
		public void run(int x, int y) {
			IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
			if (selection.isEmpty() || !shouldEnable(selection)) {
				return ;
			}
			DeliveryGroup element = (DeliveryGroup) selection.getFirstElement();
			
			ITransDialogBrandingProvider transDialogBrandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
			String title = getDashboard().getConfiguration().get(DeliveryGroupKeys.REMOVE_GROUP_TITLE);
			String message = MessageFormat.format(getDashboard().getConfiguration().get(DeliveryGroupKeys.REMOVE_GROUP_MESSAGE), element.getName());
			if (TransMessageDialog.openConfirm(transDialogBrandingProvider, getControl().getShell(), title, message)) {
				element.setDeleted(true);
				element.persist(element);
				getPoliciesViewer().refresh();
				selectFirst();
			}
		}

		@Override
		protected TextKey getActionTextKey() {
			return DeliveryGroupKeys.REMOVE_GROUP_LABEL;
		}
		
		/**
		 * Enabled only for a DeliveryGroup that no active package uses. A null or empty package
		 * set counts as unused. Example: one active package uses the group, so the set has one
		 * entry and the action is disabled.
		 */
		@Override
		protected boolean shouldEnable(IStructuredSelection selection) {
			if (selection.getFirstElement() instanceof DeliveryGroup) {
				DeliveryGroup element = (DeliveryGroup) selection.getFirstElement();
				SortedSet<DeliveryPackage> packages = AdminConsoleRoot.getRoot().getPackagesUsingDeliveryGroup(element, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
				if (packages != null && !packages.isEmpty()) {
					return false;
				}
				return true;
			}
			return false;
		}
	}
	
}

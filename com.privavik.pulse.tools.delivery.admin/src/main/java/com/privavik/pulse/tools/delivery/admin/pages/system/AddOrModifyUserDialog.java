/*
 * Dialog that collects a user ID, full name, password and system-admin flag, either for a new user
 * or to edit an existing one. Whether userToModify is null picks the mode. Edit mode disables the
 * ID field, fills the fields from the user, and checks the password fields only when one of them
 * has text. Each edit in a text field reruns validate, shows error decorations beside the failing
 * fields, and enables OK only when every check passes; Enter in a field presses OK if validation
 * passes. On OK the entered values are copied into fields that callers read through the getters
 * after the dialog closes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AddOrModifyUserAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AddOrModifyUserDialog extends TransDialog {

    /**
     * Source of the prompt and error texts and of the minimum password length.
     */
    private final IAdminDashboard dashboard;

    private TransText passwordText;

    private ControlDecoration passwordDecoration;

    private TransText confirmPasswordText;

    private ControlDecoration confirmPasswordDecoration;

    private Button createButton;

    private TransCheckbox systemAdminCheckbox;

    private TransText nameText;

    private ControlDecoration nameDecoration;

    private TransText idText;

    private ControlDecoration idDecoration;

    /**
     * These four are set only when OK is pressed, so after a cancel the getters return null or
     * false.
     */
    private String id;

    private String name;
    
    private String password;

    private boolean admin;
    
    /**
     * Null in add mode; a non-null user selects edit mode throughout the dialog.
     */
    private final ResolvedUser userToModify;
    
    private String automationID;

    /**
     * Add-mode constructor; userToModify stays null.
     */
    public AddOrModifyUserDialog(String automationID,
    		ITransDialogBrandingProvider branding, IAdminDashboard dashboard,
            Shell parentShell) {
        super(branding, parentShell);
        this.dashboard = dashboard;
        userToModify = null;
        this.automationID = automationID;
    }
    
    /**
     * Edit-mode constructor; the given user supplies the ID, name and admin flag shown in the
     * fields.
     */
    public AddOrModifyUserDialog(String automationID,
    		ITransDialogBrandingProvider branding, IAdminDashboard dashboard,
            Shell parentShell, ResolvedUser userToModify) {
    	super(branding, parentShell);
        this.dashboard = dashboard;
        this.automationID = automationID;
        this.userToModify = userToModify;
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(userToModify == null ? "Add User" : "Edit User");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        TransComposite composite = new TransComposite(automationID, getBranding(), parent);

        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        composite.setLayout(layout);

        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);

        // Sets the preferred width to 300 horizontal dialog units, converted to pixels with the
        // dialog's font metrics.
        gd.widthHint = convertHorizontalDLUsToPixels(300);
        composite.setLayoutData(gd);

        composite.setAccessControl(new AddOrModifyUserAccessControl());
        
        TransLabel adminPrompt = new TransLabel(getBranding(), composite);
        adminPrompt.setText(dashboard.getConfiguration().get(SystemKeys.CREATE_ADMIN_MESSAGE));
        GridData adminPromptLayoutData = new GridData(GridData.FILL, SWT.TOP, false, false);
        adminPromptLayoutData.horizontalSpan = 2;
        adminPrompt.setLayoutData(GridLayoutUtil.toWrapData(adminPromptLayoutData));

        new TransLabel(getBranding(), composite).setText("User ID:");

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        idText = new TransText("username", getBranding(), composite, SWT.BORDER | SWT.TRANSPARENT);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalIndent = 6;
        idText.setLayoutData(gd);
        // Each field gets a hidden error decoration at its top-left corner, which updateDecoration
        // shows with a message when a check fails.
        idDecoration = new ControlDecoration(idText, SWT.LEFT | SWT.TOP);
        idDecoration.hide();
        // Every text field gets its own AdminModifyListener, so an edit in any one of them
        // revalidates all the fields.
        idText.addModifyListener(new AdminModifyListener());
        idText.addTraverseListener(new UserTraverseListener());
        
        // The ID cannot be changed when editing; hasChanges does not compare it.
        if (userToModify != null) {
        	idText.setEnabled(false);
        }

        TransLabel nameLabel = new TransLabel(getBranding(), composite);
        nameLabel.setText("Full name:");
        nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        
        nameText = new TransText("fullname", getBranding(), composite, SWT.BORDER | SWT.TRANSPARENT);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalIndent = 6;
        nameText.setLayoutData(gd);
        nameDecoration = new ControlDecoration(nameText, SWT.LEFT | SWT.TOP);
        nameDecoration.hide();
        nameText.addModifyListener(new AdminModifyListener());
        nameText.addTraverseListener(new UserTraverseListener());
        
        TransLabel passPrompt = new TransLabel(getBranding(), composite);
        passPrompt.setText(dashboard.getConfiguration().get(SystemKeys.CREATE_ADMIN_PASSWORD));
        passPrompt.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
       
        passwordText = new TransText("password", getBranding(), composite, SWT.BORDER | SWT.PASSWORD | SWT.TRANSPARENT);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalIndent = 6;
        passwordText.setLayoutData(gd);
        passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT | SWT.TOP);
        passwordDecoration.hide();
        passwordText.addModifyListener(new AdminModifyListener());
        passwordText.addTraverseListener(new UserTraverseListener());

        TransLabel confirmPass = new TransLabel(getBranding(), composite);
        confirmPass.setText(dashboard.getConfiguration().get(SystemKeys.CREATE_ADMIN_PASSWORD_CONFIRM));
        confirmPass.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        confirmPasswordText = new TransText("confirm", getBranding(), composite, SWT.BORDER | SWT.PASSWORD | SWT.TRANSPARENT);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalIndent = 6;
        confirmPasswordText.setLayoutData(gd);
        confirmPasswordDecoration = new ControlDecoration(confirmPasswordText, SWT.LEFT | SWT.TOP);
        confirmPasswordDecoration.hide();
        confirmPasswordText.addModifyListener(new AdminModifyListener());
        confirmPasswordText.addTraverseListener( new UserTraverseListener());

        systemAdminCheckbox = new TransCheckbox("systemadmin", getBranding(), composite);
        systemAdminCheckbox.setText("System admin");
        GridData checkboxGridData = new GridData(SWT.END, SWT.CENTER, true, false);
        checkboxGridData.horizontalSpan = 2;
        systemAdminCheckbox.setLayoutData(checkboxGridData);
        
        // In edit mode, toggling the checkbox alone can be a change, so this listener sets OK from
        // hasChanges. In add mode the checkbox has no listener and plays no part in validation.
        if (userToModify != null) {
        	systemAdminCheckbox.addSelectionListener(new SystemAdminSelectionChangedListener());
        }

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK starts disabled; only the field modify listeners and, in edit mode, the checkbox
        // listener enable it.
        createButton = createButton(parent, IDialogConstants.OK_ID, dashboard.getConfiguration().get(
                AdminConsoleKeys.COMMON_DIALOG_OK_LABEL), true);
        createButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, dashboard.getConfiguration().get(
                AdminConsoleKeys.COMMON_DIALOG_CANCEL_LABEL), false);
        // populate runs only after createButton is assigned, because the field modify listeners
        // call createButton.setEnabled.
        if (userToModify != null) {
        	populate();
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Values are copied before the base handling, so the getters still return them after the
        // dialog has closed.
        if (buttonId == IDialogConstants.OK_ID) {
            id = idText.getText();
            name = nameText.getText();
            password = passwordText.getText();
            admin = systemAdminCheckbox.getSelection();
        }

        super.buttonPressed(buttonId);
    }

    private boolean validate() {
    	if (userToModify == null) {
    		return validateCreation();
    	}
    	else {
    		return validateModification();
    	}
    }
    
    /**
     * With no changes it hides every decoration and returns false, so OK stays disabled. The name
     * must not be blank. The password is checked only if typed, and the confirmation is compared
     * whenever either password field has text. Example: empty password with confirm x fails,
     * because x differs from the empty text, and both fields empty pass.
     */
    private boolean validateModification() {
    	if (!hasChanges()) {
    		clearErrors();
    		return false;
    	}
        String nameError = checkUserName();
        updateDecoration(nameError, nameDecoration);
        String passwordError = null;
        if (passwordText.getText().length() != 0) {
        	passwordError = checkPasswordError();
            updateDecoration(passwordError, passwordDecoration);
        }
        else {
        	passwordDecoration.hide();
        }
        String confirmError = null;
        if (passwordText.getText().length() != 0 || confirmPasswordText.getText().length() != 0) {
        	confirmError = checkConfirmError();
            updateDecoration(confirmError, confirmPasswordDecoration);
        }
        else {
        	confirmPasswordDecoration.hide();
        }
    	if (nameError == null && passwordError == null && confirmError == null) {
        	return true;
        }
    	return false;
    }
    
    private void clearErrors() {
    	idDecoration.hide();
        nameDecoration.hide();
        passwordDecoration.hide();
        confirmPasswordDecoration.hide();
    }
    
    /**
     * A changed name, any text in either password field, or a changed admin flag counts as a
     * change.
     */
    private boolean hasChanges() {
    	if (!nameText.getText().equals(userToModify.getUser().getName())) {
    		return true;
    	}
    	if (passwordText.getText().length() > 0) {
    		return true;
    	}
    	if (confirmPasswordText.getText().length() > 0) {
    		return true;
    	}
    	if (systemAdminCheckbox.getSelection() != userToModify.isSystemAdmin()) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * All four checks run every time, so every failing field is decorated at once, not just the
     * first.
     */
    private boolean validateCreation() {
        String idError = checkUserIdError();
        updateDecoration(idError, idDecoration);

        String nameError = checkUserName();
        updateDecoration(nameError, nameDecoration);

        String passwordError = checkPasswordError();
        updateDecoration(passwordError, passwordDecoration);

        String confirmError = checkConfirmError();
        updateDecoration(confirmError, confirmPasswordDecoration);

        if (idError == null && nameError == null && passwordError == null && confirmError == null) {
            return true;
        }

        return false;
    }

    /**
     * Whitespace-only IDs count as empty because of trim, though buttonPressed stores the
     * untrimmed text.
     */
    private String checkUserIdError() {
        String id = idText.getText().trim();
        String idError = null;
        if (id.length() == 0) {
            idError = dashboard.getConfiguration().get(SystemKeys.ERROR_CREATE_ADMIN_USER_ID_REQUIRED);
        }

        return idError;
    }
    
    /**
     * Uses trim like the ID check; the error text is a literal here, not a configuration value.
     */
    private String checkUserName() {
    	String name = nameText.getText().trim();
    	String nameError = null;
    	if (name.length() == 0) {
    		nameError = "User full name is required";
    	}
    	return nameError;
    }

    /**
     * Not trimmed, so spaces count toward the length. Example: with a configured minimum of 8, an
     * empty field gets the required error, abc gets the too-short error, and abcdefgh passes.
     */
    private String checkPasswordError() {
        String password = passwordText.getText();
        String passwordError = null;
        if (password.length() == 0) {
            passwordError = dashboard.getConfiguration().get(SystemKeys.ERROR_PASSWORD_REQUIRED);
        } else if (password.length() < dashboard.getConfiguration().get(SystemKeys.PASSWORD_MINIMUM_LENGTH).intValue()) {
            passwordError = dashboard.getConfiguration().get(SystemKeys.ERROR_PASSWORD_TOO_SHORT);
        }

        return passwordError;
    }

    /**
     * Exact, case-sensitive comparison; an empty confirmation matches an empty password, which
     * leaves the required error to checkPasswordError.
     */
    private String checkConfirmError() {
        String password = passwordText.getText();
        String confirm = confirmPasswordText.getText();
        String confirmError = null;

        if (!confirm.equals(password)) {
            confirmError = dashboard.getConfiguration().get(SystemKeys.ERROR_CONFIRM_DOES_NOT_MATCH);
        }

        return confirmError;
    }

    /**
     * Sets the error text on the decoration and adds the standard JFace error image the first
     * time; a null error hides the decoration.
     */
    private void updateDecoration(String error, ControlDecoration decoration) {
        if (error != null) {
            decoration.setDescriptionText(error);

            if (decoration.getImage() == null) {
                Image errorImage = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
                decoration.setImage(errorImage);
            }

            decoration.show();
        } else {
            decoration.hide();
        }
    }

    /**
     * Returns the ID captured on OK, untrimmed; null if OK was never pressed.
     */
    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public String getPassword() {
        return password;
    }

    public boolean isAdmin() {
        return admin;
    }
    
    /**
     * Null ID or name is shown as empty text through ensureNotNull; the password fields stay
     * empty.
     */
    private void populate() {
    	idText.setText(ensureNotNull(userToModify.getUser().getId()));
        nameText.setText(ensureNotNull(userToModify.getUser().getName()));
        systemAdminCheckbox.setSelection(userToModify.isSystemAdmin());
    }
    
    private String ensureNotNull(String value) {
    	if (value == null) {
    		return "";
    	}
    	return value;
    }

    /**
     * Recomputes validity on each text change and sets the OK button from the result.
     */
    private class AdminModifyListener implements ModifyListener {
        public void modifyText(ModifyEvent e) {
            boolean validOK = validate();
            createButton.setEnabled(validOK);
        }
    }
    
    private final class SystemAdminSelectionChangedListener implements
			SelectionListener {

		@Override
		public void widgetSelected(SelectionEvent e) {
			createButton.setEnabled(hasChanges());
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

    /**
     * Enter in a field sets doit to false, so the key does not go on to the dialog's default
     * button. Validation then runs on the UI thread, and OK is pressed only if it passes.
     */
    private class UserTraverseListener implements TraverseListener {
		@Override
		public void keyTraversed(TraverseEvent e) {
			
			if (e.detail == SWT.TRAVERSE_RETURN) {
				e.doit = false;
				// asyncExec defers validation and the OK press until the current key event has
				// finished.
				e.widget.getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						if (validate()) {
	                        buttonPressed(IDialogConstants.OK_ID);
						}						
					}
				});
			}
		}
	}
}

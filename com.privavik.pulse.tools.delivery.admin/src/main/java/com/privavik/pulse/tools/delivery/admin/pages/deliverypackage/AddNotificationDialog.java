/*
 * Shows a dialog that collects a title and a message for a notification on one delivery package.
 * createDialogArea builds a heading and two text fields, each with an error decoration that starts
 * hidden. Every edit runs validate, which shows or hides the decorations and enables the OK button
 * only when both trimmed fields are non-empty. The text is copied into the title and message
 * fields only when OK is pressed or Return is pressed in the message field. getTitle and
 * getMessage therefore return null until then, and they stay null after Cancel.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AddNotificationDialog extends TransDialog {
    private final IAdminDashboard dashboard;
    private TransText messageText;
    private ControlDecoration messageError;
    private TransText titleText;
    private ControlDecoration titleError;
    /**
     * Kept apart from the widgets so the values can still be read after the dialog closes and its
     * widgets are disposed.
     */
    private String title;
    private String message;
    /**
     * Kept so the modify listener can toggle it. It is created in createButtonsForButtonBar, not
     * in createDialogArea.
     */
    private Button createButton;
    private final String packageTitle;

    public AddNotificationDialog(ITransDialogBrandingProvider brandingProvider,
            IAdminDashboard dashboard, Shell parentShell, String packageTitle) {
        super(brandingProvider, parentShell);
        this.dashboard = dashboard;
        this.packageTitle = packageTitle;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Add Notification");
    }

    /**
     * Uses a two-column grid: the heading spans both columns, labels go in the first column and
     * text fields in the second.
     */
    protected Control createDialogArea(Composite parent) {
        TransComposite main = new TransComposite("changedialog", getBranding(),
                parent);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        main.setLayout(layout);

        GridData gd;

        // Top-aligned so the label lines up with the first line of the multi-line message field
        // rather than its middle.
        GridData messageLabelGridData = new GridData(SWT.LEFT, SWT.TOP,
                false, false);

        GridData titleLabelGridData = new GridData(SWT.LEFT, SWT.CENTER, false,
                false);
        GridData titleTextGridData = new GridData(SWT.FILL, SWT.CENTER, true,
                false);
        titleTextGridData.horizontalIndent = 6;

        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // 300 horizontal dialog units, converted to pixels, set the preferred width, which also
        // limits where the wrapped heading breaks.
        gd.widthHint = convertHorizontalDLUsToPixels(300);
        main.setLayoutData(gd);

        TransLabel heading = new TransLabel(getBranding(), main);
        // The configured text is used as a MessageFormat pattern with packageTitle as argument 0,
        // so apostrophes in it follow MessageFormat quoting rules.
        heading.setText(MessageFormat.format(dashboard.getConfiguration().get(
                PackageDetailsKeys.NOTIFICATIONS_ADD_MESSAGE), packageTitle));
        heading.setLayoutData(GridLayoutUtil.toWrapData(new GridData(SWT.FILL,
                SWT.TOP, false, false, 2, 1)));

        TransLabel titleLabel = new TransLabel(getBranding(), main);
        titleLabel.setText("Title:");
        titleText = new TransText("titletext", getBranding(), main,
                SWT.BORDER | SWT.TRANSPARENT);
        titleText.setLayoutData(titleTextGridData);
        // Placed at the field's top-left and hidden until validate finds an error in this field.
        titleError = new ControlDecoration(titleText, SWT.LEFT | SWT.TOP);
        titleError.hide();

        titleText.addModifyListener(new AdminModifyListener());

        TransLabel messageLabel = new TransLabel(getBranding(), main);
        messageLabel.setText("Message:");
        messageLabel.setLayoutData(messageLabelGridData);

        messageText = new TransText("messagetext", getBranding(), main,
                TransText.getStyleConstantsForAutoWrapWithScrolling());
        GridData messageTextGridData = new GridData(SWT.FILL, SWT.FILL, true,
                false);
        messageTextGridData.horizontalIndent = 6;
        // Besides this shared GridData, a fixed height hint of 100 pixels gives the wrapping,
        // scrolling message field a multi-line preferred height.
        messageText.setLayoutData(messageTextGridData);
        ((GridData) messageText.getLayoutData()).heightHint = 100;


        messageError = new ControlDecoration(messageText, SWT.LEFT | SWT.TOP);
        messageError.hide();

        messageText.addModifyListener(new AdminModifyListener());

        // Pressing Return in the message field submits the dialog if both fields are valid.
        messageText.addTraverseListener(new UserTraverseListener());

        return main;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // The default button starts disabled because both fields start empty; only
        // AdminModifyListener enables it.
        createButton = createButton(parent, IDialogConstants.OK_ID,
                dashboard.getConfiguration().get(
                        AdminConsoleKeys.COMMON_DIALOG_OK_LABEL), true);
        createButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, dashboard
                .getConfiguration().get(
                        AdminConsoleKeys.COMMON_DIALOG_CANCEL_LABEL), false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // The text must be copied before super.buttonPressed, because for OK that closes the
        // dialog and disposes the text widgets.
        if (buttonId == IDialogConstants.OK_ID) {
            title = titleText.getText();
            message = messageText.getText();
        }
        super.buttonPressed(buttonId);
    }

    private class AdminModifyListener implements ModifyListener {
        /**
         * Every keystroke in either field revalidates both fields, so both decorations stay
         * current.
         */
        public void modifyText(ModifyEvent e) {
            boolean valid = validate();
            createButton.setEnabled(valid);
        }
    }

    private class UserTraverseListener implements TraverseListener {
        public void keyTraversed(TraverseEvent e) {
            if (e.detail == SWT.TRAVERSE_RETURN) {
                // Deferred to run on the UI thread after the key event has been handled. It calls
                // okPressed directly, which skips buttonPressed, so the text is copied here
                // instead. If validation fails, the only effect is that the error decorations are
                // shown.
                e.widget.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        if (validate()) {
                            title = titleText.getText();
                            message = messageText.getText();
                            okPressed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Both checks always run, so each decoration reflects its own field. For example, title "  "
     * and message "hi" show "Title is required" on the title field, hide the message decoration,
     * and return false.
     */
    private boolean validate() {
        String titleErrorText = checkTitleError();
        updateDecoration(titleErrorText, titleError);

        String messageErrorText = checkMessageError();
        updateDecoration(messageErrorText, messageError);
        return titleErrorText == null && messageErrorText == null;
    }

    private String checkTitleError() {
        // A disposed widget counts as an error, so validate returns false instead of calling
        // getText, which SWT rejects on a disposed widget.
        if (titleText.isDisposed()) {
            return "Widget is disposed";
        }
        // Whitespace-only input counts as empty, but the stored title keeps the untrimmed text.
        String titleStr = titleText.getText().trim();
        String error = null;
        if (titleStr.length() == 0) {
            error = "Title is required";
        } 
        return error;
    }

    private String checkMessageError() {
        if (messageText.isDisposed()) {
            return "Widget is disposed";
        }
        String message = messageText.getText().trim();
        String error = null;
        if (message.length() == 0) {
            error = "Message is required";
        }
        return error;
    }

    /**
     * A null error hides the decoration. Otherwise the hover text is set, the standard error icon
     * is attached once (only if none is set yet and the control is still alive), and the
     * decoration is shown.
     */
    private void updateDecoration(String error, ControlDecoration errorDeco) {
        if (error != null) {
            errorDeco.setDescriptionText(error);
            if (errorDeco.getImage() == null) {
                Control errorControl = errorDeco.getControl();
                if (errorControl != null && !errorControl.isDisposed()) {
                    Image image = FieldDecorationRegistry.getDefault()
                            .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
                            .getImage();
                    errorDeco.setImage(image);
                }
            }
            errorDeco.show();
        } else
            errorDeco.hide();
    }

    public String getTitle() {
        return title;
    }
    
    public String getMessage() {
        return message;
    }
}

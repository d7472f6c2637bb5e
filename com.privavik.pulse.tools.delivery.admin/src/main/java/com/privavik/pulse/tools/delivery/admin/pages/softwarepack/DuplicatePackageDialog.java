/*
 * Prompts for the title and short title of a copy of an existing delivery package, prefilling both
 * fields from that package. Edits to the title re-run syncTitles and then validate. syncTitles
 * keeps the short title derived from the title while the checkbox is cleared. validate decides
 * whether the Duplicate button is enabled. A selected checkbox means the short title is typed by
 * hand and a cleared one means it is calculated. Pressing OK copies the field text and checkbox
 * state into plain fields, and callers read those through the getters once the dialog has
 * returned.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.WebAddressReserved;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.modules.DeliveryPackageShortTitleValidator;
import com.privavik.pulse.tools.delivery.admin.modules.DeliveryPackageTitleValidator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Reusable dialog to request new software package title
 */
public class DuplicatePackageDialog extends TransDialog implements
        ITransBrandingProvider {

    private final IAdminDashboard dashboard;
    private final DeliveryPackage toDuplicate;

    private TransText titleText;
    private ControlDecoration titleError;

    private TransCheckbox enableShortTitleCheckbox;
    private ControlDecoration enableShortTitleInfo;

    private TransText shortTitleText;
    private ControlDecoration shortTitleError;
    private ControlDecoration shortTitleInfo;

    private DeliveryPackageTitleValidator titleValidator;

    /**
     * Result fields, filled only in buttonPressed for OK, so they stay null and false when the
     * dialog is cancelled or closed.
     */
    private String title;
    private String shortTitle;
    /**
     * True when the checkbox was cleared at OK time, meaning the short title is to be calculated
     * from the title and not taken as typed.
     */
    private boolean calculateShortTitle;

    private Button duplicateButton;

    public DuplicatePackageDialog(ITransDialogBrandingProvider branding,
            Shell parentShell, IAdminDashboard dashboard,
            DeliveryPackage toDuplicate) {
        super(branding, parentShell);
        this.dashboard = dashboard;
        this.toDuplicate = toDuplicate;
    }

    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText(dashboard.getConfiguration().get(
                SoftwarePackDetailsKeys.SOFTWARE_PACK_DUPLICATE_INPUT_TITLE));
    }

    protected Control createDialogArea(Composite parent) {
        TransComposite panel = new TransComposite("duplicatedialog",
                getBranding(), parent);
        GridLayout panelLayout = new GridLayout(2, false);
        panelLayout.marginHeight = 10;
        panelLayout.marginWidth = 10;
        panelLayout.horizontalSpacing = 8;
        panel.setLayout(panelLayout);
        panel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
                true));

        String message = dashboard.getConfiguration().get(
                SoftwarePackDetailsKeys.SOFTWARE_PACK_DUPLICATE_INPUT_MESSAGE);
        TransLabel label = new TransLabel(getBranding(), panel);
        label.setText(message);
        GridData messageData = new GridData(GridData.FILL,
                SWT.TOP, false, false, 2, 1);
        // A fixed width hint in dialog units gives the message label a bounded width, so its
        // layout does not depend only on the message length.
        messageData.widthHint = convertHorizontalDLUsToPixels(300);
        label.setLayoutData(messageData);

        TransLabel titleLabel = new TransLabel(getBranding(), panel);
        titleLabel.setLayoutData(new GridData(GridData.FILL,
                SWT.CENTER, false, false));
        titleLabel.setText(dashboard.getConfiguration().get(
                PackageDetailsKeys.BRANDING_MESSAGE_TITLE));

        titleText = new TransText("title", getBranding(), panel, SWT.BORDER
                | SWT.SINGLE);
        titleText.setLayoutData(new GridData(GridData.FILL,
                SWT.CENTER, true, false));
        // The text is set before TitleModifyListener is attached, so this call does not run
        // validate() while titleValidator and duplicateButton are still null.
        titleText.setText(toDuplicate.getBranding().getTitle());
        titleText.addVerifyListener(new TitleVerifyListener());
        titleError = new ControlDecoration(titleText, SWT.LEFT | SWT.TOP);
        titleError.hide();

        // Attached after setText, so only user edits and later programmatic changes trigger
        // syncTitles and validate.
        titleText.addModifyListener(new TitleModifyListener());

        enableShortTitleCheckbox = new TransCheckbox("enableshorttitle",
                getBranding(), panel);
        enableShortTitleCheckbox.setText(dashboard.getConfiguration().get(
                PackageDetailsKeys.BRANDING_MESSAGE_SHORT_TITLE));
        enableShortTitleCheckbox.setLayoutData(new GridData(GridData.FILL,
                SWT.CENTER, false, false));
        enableShortTitleInfo = new ControlDecoration(enableShortTitleCheckbox,
                SWT.LEFT | SWT.TOP);
        enableShortTitleInfo.hide();
        enableShortTitleCheckbox
                .addSelectionListener(new EnableShortTitleSelectionListener());

        shortTitleText = new TransText("shorttitle", getBranding(), panel,
                SWT.BORDER | SWT.SINGLE);
        shortTitleText.setLayoutData(new GridData(GridData.FILL,
                SWT.CENTER, true, false));
        // A local variable holding the source package's active short title; it is separate from
        // the result field of the same name.
        String shortTitle = toDuplicate.getBranding().getActiveShortTitle();
        if (shortTitle != null) {
            shortTitleText.setText(shortTitle);
        }
        shortTitleText.addVerifyListener(new DeliveryPackageShortTitleVerifyListener());
        shortTitleText.addModifyListener(new ShortTitleModifyListener());
        shortTitleError = new ControlDecoration(shortTitleText, SWT.LEFT
                | SWT.TOP);
        shortTitleError.hide();
        shortTitleInfo = new ControlDecoration(shortTitleText, SWT.LEFT
                | SWT.TOP);
        shortTitleInfo.hide();
        // When the source has no active short title, the checkbox is selected and locked, forcing
        // manual entry. When it has one, the checkbox starts cleared (calculated mode) and stays
        // enabled.
        enableShortTitleCheckbox.setSelection(shortTitle == null);
        enableShortTitleCheckbox.setEnabled(shortTitle != null);

        // The short title field is editable only in manual mode; in calculated mode it displays
        // the derived value.
        shortTitleText.setEnabled(shortTitle == null);

        // Created here, after all widgets exist, and before the first validateTitle call that
        // depends on it.
        this.titleValidator = new DeliveryPackageTitleValidator(dashboard
                .getConfiguration());

        // Only the decorations are refreshed here because the return values are ignored.
        // duplicateButton does not exist yet, since JFace creates the button bar after the dialog
        // area.
        validateTitle();
        validateShortTitle();

        return panel;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        this.duplicateButton = createButton(parent, IDialogConstants.OK_ID,
                "Duplicate", true);
        // Starts disabled, and only validate(), run from a listener, can enable it.
        duplicateButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, dashboard
                .getConfiguration().get(AdminConsoleKeys.COMMON_DIALOG_CANCEL_LABEL),
                false);
    }

    protected void buttonPressed(int buttonId) {
        // Widget text is captured here, before super.buttonPressed closes the dialog, because the
        // widgets cannot be read after close.
        if (buttonId == Dialog.OK) {
            this.title = this.titleText.getText();
            this.shortTitle = this.shortTitleText.getText();
            this.calculateShortTitle = !this.enableShortTitleCheckbox
                    .getSelection();
        }
        super.buttonPressed(buttonId);
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public boolean isCalculateShortTitle() {
        return calculateShortTitle;
    }

    /**
     * Shows the decoration with the standard information icon and the given hover text. Unlike
     * showErrorDecorator, it has no null check.
     */
    public void showInfoDecorator(ControlDecoration decoration, String text) {
        decoration.setImage(FieldDecorationRegistry.getDefault()
                .getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION)
                .getImage());
        decoration.setDescriptionText(text);
        decoration.show();
    }

    /**
     * A null message hides the decoration, so a missing configuration entry clears the error
     * marker rather than showing an empty one.
     */
    public void showErrorDecorator(ControlDecoration decoration, String text) {
        if (text != null) {
            decoration.setDescriptionText(text);
            decoration.setImage(FieldDecorationRegistry.getDefault()
                    .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
                    .getImage());
            decoration.show();
        } else {
            decoration.hide();
        }
    }

    /**
     * Returns true only when calculated mode had to be abandoned because the new title yields no
     * short title. In that case it switches to manual entry, locks the checkbox and shows an info
     * hint. Otherwise it returns false.
     */
    private boolean syncTitles() {
        // automatically calculate short title when full title is entered if
        // user didn't override
        String shortTitle = DeliveryPackageBranding.calculateShortTitle(titleText.getText());
        // Calculated mode: the derived short title overwrites the field. That setText fires
        // ShortTitleModifyListener, which runs validate.
        if (!enableShortTitleCheckbox.getSelection()) {
            if(shortTitle == null) {
                shortTitleText.setEnabled(true);
                enableShortTitleCheckbox.setEnabled(false);
                enableShortTitleCheckbox.setSelection(true);
                showInfoDecorator(enableShortTitleInfo, dashboard
                        .getConfiguration().get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));
                return true;
            }
            shortTitleText.setText(shortTitle);
            enableShortTitleInfo.hide();
        } else {
            // In manual mode the typed short title is kept, and the checkbox is only enabled when
            // switching back to calculated mode would yield a value.
            if(shortTitle == null) {
                enableShortTitleCheckbox.setEnabled(false);
                showInfoDecorator(enableShortTitleInfo , dashboard
                            .getConfiguration().get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));
            }else {
                enableShortTitleCheckbox.setEnabled(true);
                enableShortTitleInfo.hide();
            }
        }
        return false;
    }

    public void validate() {
        // Non-short-circuit & makes both validators run, so both decorations refresh even when the
        // title already fails.
        duplicateButton.setEnabled(validateTitle() & validateShortTitle());
    }

    private boolean validateTitle() {
        // A non-null key means the title is invalid, and the key is then looked up in the
        // configuration to get the message text.
        TextKey key = titleValidator.validate(titleText.getText(), null);
        if (key != null) {
            String message = dashboard.getConfiguration().get(key);
            showErrorDecorator(titleError, message);
            return false;
        }

        titleError.hide();
        return true;
    }

    private boolean validateShortTitle() {
        // In calculated mode the short title always passes, and any earlier markers are cleared.
        if (!enableShortTitleCheckbox.getSelection()) {
            shortTitleInfo.hide();
            shortTitleError.hide();
            return true;
        }

        // Checks run in order, and the first failure sets the error and stops. For example, "   "
        // fails as missing before uniqueness is tested. The uniqueness and reserved-word checks
        // below use the untrimmed text.
        if (shortTitleText.getText().trim().length() == 0) {
            shortTitleInfo.hide();
            showErrorDecorator(shortTitleError, dashboard.getConfiguration()
                    .get(PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT));
            return false;
        }

        // Uniqueness is checked against all packages through the admin console root.
        if (!AdminConsoleRoot.getRoot().isPackageShortTitleUnique(
                shortTitleText.getText(), null)) {
            showErrorDecorator(shortTitleError, dashboard.getConfiguration()
                    .get(PackageDetailsKeys.BRANDING_SHORT_TITLE_NOT_UNIQUE));
            return false;
        }
        
        if (WebAddressReserved.isReserved(shortTitleText.getText())) {
            showErrorDecorator(shortTitleError, "Short title is a reserved word and can not be used"); //$NON-NLS-1$
            return false;
        }

        // All checks passed, so both the info and error markers are cleared.
        shortTitleInfo.hide();
        shortTitleError.hide();

        return true;
    }

    public class DeliveryPackageShortTitleVerifyListener implements
            VerifyListener {
        /**
         * Only the inserted fragment e.text is validated, not the resulting field content. A
         * rejected fragment is discarded, and the reason appears as an info marker that stays
         * until validateShortTitle next hides it.
         */
        public void verifyText(VerifyEvent e) {
            DeliveryPackageShortTitleValidator idValidator = new DeliveryPackageShortTitleValidator();
            TextKey key = idValidator.validate(e.text);
            if (key != null) {
                showInfoDecorator(shortTitleInfo, dashboard
                        .getConfiguration().get(key));
                e.doit = false;
            }
        }

    }

    private final class EnableShortTitleSelectionListener implements
            SelectionListener {
        /**
         * The field is first enabled or disabled to match the new checkbox state. Then the short
         * title is recalculated when switching to calculated mode.
         */
        public void widgetSelected(SelectionEvent e) {
            shortTitleText.setEnabled(enableShortTitleCheckbox.getSelection());
            String shortTitle = null;
            // When switching to manual mode, shortTitle stays null, so the field is cleared to ""
            // at the end of this method.
            if (!enableShortTitleCheckbox.getSelection()) {
                shortTitle = DeliveryPackageBranding.calculateShortTitle(titleText
                        .getText());
                // The title gives no short title, or one already in use. The listener reverts to
                // manual entry and keeps whatever is already typed.
                if(shortTitle == null || !AdminConsoleRoot.getRoot().isPackageShortTitleUnique(shortTitle, null)) {
                    enableShortTitleCheckbox.setSelection(true);
                    enableShortTitleCheckbox.setEnabled(false);      
                    shortTitleText.setEnabled(true);
                    shortTitle = shortTitleText.getText();
                }
            }
            // setText fires ShortTitleModifyListener, so validate runs here and again on the next
            // line.
            shortTitleText.setText(shortTitle == null ? "" : shortTitle);
            validate();
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    private final class ShortTitleModifyListener implements ModifyListener {
        public void modifyText(final ModifyEvent e) {

            // Each keystroke in the short title re-evaluates both fields and the Duplicate button.
            validate();

        }
    }

    private final class TitleModifyListener implements ModifyListener {
        public void modifyText(final ModifyEvent e) {
            // syncTitles runs first, so that in calculated mode the short title already reflects
            // the new title when validate checks it.
            syncTitles();
            validate();
        }
    }

    private final class TitleVerifyListener implements VerifyListener {
        public void verifyText(final VerifyEvent e) {
            // Replaces each run of newlines, carriage returns or tabs, together with the
            // whitespace around it, by one space. For example, a pasted "Foo \n\tBar" is inserted
            // as "Foo Bar", which keeps the title on one line.
            e.text = e.text.replaceAll("\\s*[\\n\\r\\t]+\\s*", " "); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

}

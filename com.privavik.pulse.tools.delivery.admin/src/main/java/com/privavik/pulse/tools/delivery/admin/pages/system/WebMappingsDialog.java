/*
 * Builds a resizable dialog where an administrator enters a proxy URL for each web service type of
 * the portal, management and end-user kinds, and chooses whether the server should bind only to
 * localhost. createTextsFor creates one URIWebMappingElement per type and puts it in uriMappings.
 * bindLocalhostCheck enables the checkbox only when every non-HELPEND field is filled. On OK,
 * buttonPressed runs WebMappingsRunnable in a progress dialog to validate all elements. It closes
 * only if validation succeeds and some element changed, leaving the result in webMappings and
 * bindToLocalhostChanged for the caller to read.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransProgressDialog;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.runtime.WSTypeKind;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class WebMappingsDialog extends TransDialog {

    /**
     * One element per WSType whose kind is PORTAL, ADMIN or USER, in enum declaration order;
     * filled by createTextsFor and shared with WebMappingsRunnable during validation.
     */
    private List<URIWebMappingElement> uriMappings;
    private IAdminDashboard dashboard;
    /**
     * Result for the caller; stays null unless OK is pressed, validation passes and at least one
     * element reports an update.
     */
    private ServerRuntimeWebMappings webMappings;
    private TransCheckbox bindLocalhostCheck;
    private ControlDecoration bindLocalhostWarning;

    /**
     * Set on OK only when a stored runtime exists and its localhost binding differs from the
     * checkbox; otherwise stays false.
     */
    private boolean bindToLocalhostChanged = false;

    /**
     * Read from AdminConsoleRoot when the dialog area is built and may be null; provides the
     * stored bind-localhost state.
     */
    private ServerRuntime serverRuntime;

    protected WebMappingsDialog(ITransDialogBrandingProvider brandingProvider, Shell parentShell,
            IAdminDashboard dashboard) {
        super(brandingProvider, parentShell);
        this.dashboard = dashboard;
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        // ORs SWT.RESIZE into whatever style is requested, so the dialog can always be resized.
        super.setShellStyle(newShellStyle | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Configure Web Mappings");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        TransComposite mainComposite = new TransComposite("webmappingsdialog", getBranding(), parent);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        mainComposite.setLayout(layout);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // A 500 DLU width hint keeps the two text columns and the wrapped description readable
        // whatever the font size.
        layoutData.widthHint = convertHorizontalDLUsToPixels(500);
        mainComposite.setLayoutData(layoutData);

        TransComposite headerComposite = new TransComposite("headercompoiste", getBranding(), mainComposite);
        headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Three columns: the icon and the link each span two rows, so the title takes the middle
        // cell of the first row and the description the middle cell of the second.
        GridLayout headerLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(3, false));
        headerLayout.verticalSpacing = 5;
        headerComposite.setLayout(headerLayout);

        TransLabel iconLabel = new TransLabel(getBranding(), headerComposite);
        iconLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 2));
        iconLabel.setImage(dashboard.getImages().get(SystemKeys.WEB_MAPPINGS_DIALOG_IMAGE));

        TransLabel titleLabel = new TransLabel(getBranding(), headerComposite);
        titleLabel.setText("Configure Web Mappings");
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        titleLabel.setFont(dashboard.getToolkit().createManagedFont(titleLabel, SWT.BOLD, 1));

        TransHyperlink readMoreLink = new TransHyperlink("readMoreLink", getBranding(), headerComposite);
        readMoreLink.setText("Read First");
        readMoreLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
        readMoreLink.addSelectionListener(new ReadFirstSelectionListener());

        TransLabel descriptionLabel = new TransLabel(getBranding(), headerComposite);
        descriptionLabel
                .setText("Configure URLs to isolate your SDC server behind a reverse proxy server. Only "
                        + "the URLs you wish to tailor need be provided. Installations will update when the "
                        + "next promotion occurs. Click the Read First link before configuring proxies.");
        descriptionLabel.setLayoutData(GridLayoutUtil.toWrapData(new GridData(SWT.FILL, SWT.FILL, true, true)));

        // Must be created before the createTextsFor calls below, which add to it.
        uriMappings = new ArrayList<>();

        TransComposite textsComposite = new TransComposite("textsComposite", getBranding(), mainComposite);
        // Two equal-width columns: portal and management fields on the left, end-user fields on
        // the right.
        textsComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true)));
        GridData textCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        textCompositeLayoutData.verticalIndent = 10;
        textsComposite.setLayoutData(textCompositeLayoutData);

        TransComposite leftTextComposite = new TransComposite("leftTextComposite", getBranding(), textsComposite);
        leftTextComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Each field row is a label plus a text field; section headings span both columns.
        leftTextComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false)));

        TransLabel portalUrlLabel = new TransLabel(getBranding(), leftTextComposite);
        portalUrlLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        portalUrlLabel.setText("Delivery Portal URLs");
        portalUrlLabel.setFont(dashboard.getToolkit().createManagedFont(portalUrlLabel, SWT.BOLD, 1));

        createTextsFor(WSTypeKind.PORTAL, leftTextComposite);

        TransLabel adminUrlLabel = new TransLabel(getBranding(), leftTextComposite);
        adminUrlLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        adminUrlLabel.setText("Management URLs");
        adminUrlLabel.setFont(dashboard.getToolkit().createManagedFont(adminUrlLabel, SWT.BOLD, 1));

        createTextsFor(WSTypeKind.ADMIN, leftTextComposite);

        TransComposite rightTextComposite = new TransComposite("rightTextComposite", getBranding(), textsComposite);
        rightTextComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        rightTextComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false)));

        TransLabel userUrlLabel = new TransLabel(getBranding(), rightTextComposite);
        userUrlLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        userUrlLabel.setText("End-User URLs");
        userUrlLabel.setFont(dashboard.getToolkit().createManagedFont(userUrlLabel, SWT.BOLD, 1));

        createTextsFor(WSTypeKind.USER, rightTextComposite);

        // An empty label in the single-column main layout adds a blank row before the checkbox.
        TransLabel spacer = new TransLabel(getBranding(), mainComposite);

        bindLocalhostCheck = new TransCheckbox("loopbackCheckbox", getBranding(), mainComposite);
        bindLocalhostCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        bindLocalhostCheck
                .setText("When all URLs are proxied, only have the Delivery Hub listen on local host. Requires manual server restart.");
        
        
        // Hidden until bindLocalhostCheck finds an empty mapping while the checkbox is selected.
        bindLocalhostWarning = new ControlDecoration(bindLocalhostCheck, SWT.LEFT | SWT.TOP);
        bindLocalhostWarning.hide();
        
        serverRuntime = AdminConsoleRoot.getRoot().getServerRuntime();
        // Without a runtime or stored mappings, the checkbox keeps its default unselected state.
        if (serverRuntime != null && serverRuntime.getWebMappings() != null) {
            bindLocalhostCheck.setSelection(serverRuntime.getWebMappings().hasBindLocalHost());
        }
        // Runs after the stored selection is applied, so a stored "bind to localhost" is cleared
        // with a warning if any required field is still empty.
        bindLocalhostCheck();
        
        return mainComposite;
    }

    private void createTextsFor(WSTypeKind kind, TransComposite textsComposite) {
        // Scans every enum value and keeps those of the requested kind, so field order follows the
        // order in which WSType declares them.
        for (WSType wsType : WSType.values()) {
            if (wsType.getKind() != kind) {
                continue;
            }

            TransLabel textLabel = new TransLabel(getBranding(), textsComposite);
            textLabel.setText(wsType.getLabel() + ":"); //$NON-NLS-1$
            textLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

            // border style plus bit 30
            TransText text = new TransText(wsType.getLabel() + " - Text", getBranding(), textsComposite, SWT.BORDER | SWT.TRANSPARENT);
            text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            ControlDecoration textFieldDecorator = new ControlDecoration(text, SWT.LEFT | SWT.TOP);
            textFieldDecorator.hide();

            // Each element gets the dialog, its text field, its type and its decoration; populate
            // runs before the element joins uriMappings.
            URIWebMappingElement webMappingElement = new URIWebMappingElement(this, text, wsType,
                    textFieldDecorator);
            webMappingElement.populate();
            uriMappings.add(webMappingElement);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Set Mappings", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    private final class ReadFirstSelectionListener implements SelectionListener {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // The help page address is built from the PORTALFULL mapping; a malformed URL or a
            // browser failure is only logged at WARNING.
            String baseUrl = DeliveryURLService.getInstance().getURLTo(WSType.PORTALFULL, "/help/sdc_admin.html");
            try {
                final URL url = new URL(baseUrl + "#");
                BrowserServices.openURL(url);
            } catch (Exception ex) {
                DeliveryLog.io().log(Level.WARNING, "Unable to open URL", ex);
            }
        }
    }

    public class ShowErrorMessageRunnable implements Runnable {
        private String errorMessage;

        public ShowErrorMessageRunnable(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            // Posted with asyncExec from buttonPressed, so the error box opens over the dialog's
            // shell on the UI thread.
            TransMessageDialog.openError(getDialogBranding(), getShell(), "Error Validating Mappings", errorMessage);
        }

    }

    /**
     * Enables the checkbox only if every element except HELPEND has non-empty text. Example: with
     * one empty USER field, the loop stops there, disables the box and, if it was ticked, unticks
     * it and shows the warning.
     */
    void bindLocalhostCheck() {
        // Returns early when called before the checkbox exists, which is the case while
        // createDialogArea is still building the text rows.
        if (bindLocalhostCheck == null) {
            return;
        }

        for (URIWebMappingElement elem : uriMappings) {
            if (elem.getWsType() == WSType.HELPEND) {
                continue;
            }

            // An empty field means that type is not mapped; only HELPEND is allowed to stay empty.
            if (elem.getText().getText().length() != 0) {
                continue;
            }

            bindLocalhostCheck.setEnabled(false);
            
            if(bindLocalhostCheck.getSelection()) {
                bindLocalhostWarning.setDescriptionText("You can only bind to localhost when all web mappigns are set");
                Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
                    FieldDecorationRegistry.DEC_WARNING).getImage();
                bindLocalhostWarning.setImage(image);
                bindLocalhostWarning.show();
                bindLocalhostCheck.setSelection(false);
            }
            
            return;
        }
        bindLocalhostCheck.setEnabled(true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Cancel and any other button fall through to the default handling without validating.
        if (buttonId != IDialogConstants.OK_ID) {
            super.buttonPressed(buttonId);
            return;
        }

        // Ordered by the natural ordering of ServerRuntimeWebMapping; entries that compare equal
        // are kept only once.
        SortedSet<ServerRuntimeWebMapping> newWebMappings = new TreeSet<>();

        boolean anythingChanged = false;

        TransProgressDialog progress = new TransProgressDialog(getShell(), "Validation Mappings", "", "Cancel");
        WebMappingsRunnable webMappingRunnable = new WebMappingsRunnable(uriMappings);
        try {
            // Validates all elements inside the progress dialog; any exception from it is logged
            // and reported, and the dialog stays open.
            progress.run(true, true, webMappingRunnable);
        } catch (Exception e1) {
            DeliveryLog.io().log(Level.WARNING, "Unable to validate Web Mappings URLs", e1);
            // Skips the error box when the display is already disposed, since asyncExec would then
            // fail.
            if(!getShell().getDisplay().isDisposed()) {
                getShell().getDisplay().asyncExec(
                    new ShowErrorMessageRunnable("Unable to validate Web Mappings URL; " + e1.getClass().getSimpleName() + " - " + e1.getMessage()));
            }
            return;
        }

        if (progress.isCanceled()) {
            return; // Cancel the validation
        }
        // A failed validation returns without closing, so the user can correct the fields.
        if (!webMappingRunnable.isValid()) {
            return; // Leave dialog open
        }

        for (URIWebMappingElement webMappingElement : uriMappings) {
            String newURL = webMappingElement.getMapping();
            // Only elements that report an update are collected, so the set holds changed mappings
            // only.
            if (!webMappingElement.isUpdated()) {
                continue;
            }

            anythingChanged = true;
            // An updated but empty field marks a change yet adds no mapping, so that type's
            // mapping is left out of the result.
            if (newURL.length() > 0) {
                ServerRuntimeWebMapping mapping = new ServerRuntimeWebMapping(webMappingElement.getWsType(), newURL);
                newWebMappings.add(mapping);
            }
        }

        // With no updated element the dialog closes as if cancelled and webMappings stays null; a
        // change to the checkbox alone does not count as a change here.
        if (!anythingChanged) {
            super.buttonPressed(IDialogConstants.CANCEL_ID);
            return;
        }

        webMappings = new ServerRuntimeWebMappings();

        boolean bindToLocalhost = bindLocalhostCheck.getSelection();

        if (serverRuntime != null && serverRuntime.getWebMappings() != null) {
            // XOR is true only when the stored flag and the checkbox differ. Example: stored true
            // and unchecked gives true; stored true and checked gives false.
            bindToLocalhostChanged = serverRuntime.getWebMappings().hasBindLocalHost() ^ bindToLocalhost;
        }

        if (bindToLocalhost) {
            webMappings.setBindLocalhost(bindLocalhostCheck.getSelection() ? new FlagValue() : null);
        }
        
        // A FlagValue marks localhost binding as on, and null leaves it unset.
        webMappings.setBindLocalhost(bindLocalhostCheck.getSelection() ? new FlagValue() : null);
        webMappings.setWebMappings(newWebMappings);

        // Closes with OK_ID, after which the caller can read getWebMappings and
        // isBindToLocalhostChanged.
        super.buttonPressed(buttonId);
    }

    /**
     * @return the webMappings
     */
    public ServerRuntimeWebMappings getWebMappings() {
        return webMappings;
    }

    /**
     * @return the bindToLocalhostChanged
     */
    public boolean isBindToLocalhostChanged() {
        return bindToLocalhostChanged;
    }

}

/*
 * Shows a modal form for Mac OS X installer signing with a signer ID, an optional timestamp URL
 * and a require-signing flag, prefilled from an existing signing configuration when one is given.
 * Every edit, checkbox toggle or Return key press re-runs validate(), which updates the error
 * decorations on both text fields and decides whether the Enable Signing button is active. Only
 * pressing OK builds a SigningSettingRequest with the set action and a fresh
 * ServerRuntimeOSXSigning filled from the widgets. The caller reads that request through
 * getSettingsRequest() after the dialog closes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeOSXSigning;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SigningOSXSettingsDialog extends TransDialog {

  /**
   * Created in createButtonsForButtonBar, so code that may run before the button bar exists checks
   * it for null.
   */
  private Button enableButton;
  private TransText signerSubjectText;
  private ControlDecoration signerSubjectDecoration;
  private TransText tsaURLText;
  private ControlDecoration tsaURLDecoration;
  private TransCheckbox requireSigningCheckbox;
  private SigningSettingRequest settingRequest;
  /**
   * Source for prefilling the widgets only; it is never modified, and may be null for a first-time
   * setup.
   */
  private ServerRuntimeOSXSigning existingSigning;

  /**
   * Keeps the existing settings until the dialog area is built, because the widgets do not exist
   * yet.
   */
  protected SigningOSXSettingsDialog(ITransDialogBrandingProvider branding, 
      Shell shell, ServerRuntimeOSXSigning existingSigning) {
    super(branding, shell);
    this.existingSigning = existingSigning;
  }
  
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Enable Mac OS X Signing");
  }
  
  /**
   * Builds the labels, the two text fields with hidden error decorations and the checkbox, wires
   * the listeners, then prefills from existingSigning.
   */
  protected Control createDialogArea(Composite parent) {
    final TransComposite main = new TransComposite("osxsigningdialog",
        getBranding(), parent);
    GridLayout gl = new GridLayout(2, false);
    gl.marginHeight = 10;
    gl.marginWidth = 10;

    main.setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.widthHint = convertHorizontalDLUsToPixels(300);
    main.setLayoutData(gd);
    
    TransLabel text1 = new TransLabel(getBranding(), main);
    text1.setText("To enable signing and DMG creation for Mac OS X installers, configure details " + 
      "of the signing certificate used in your organization. The timestamp URL is not required.\n\n" + 
      "Configure signing information:");
    text1.setLayoutData(GridLayoutUtil.toWrapData(new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1)));  
    
    TransLabel label = new TransLabel(getBranding(), main);
    label.setText("Signer ID:");
    GridData signerLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    signerLabel.verticalIndent = 6;
    label.setLayoutData(signerLabel);
    
    signerSubjectText = new TransText("signerid", getBranding(), main, SWT.BORDER | SWT.TRANSPARENT);
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.horizontalIndent = 6;
    gd.verticalIndent = 6;
    signerSubjectText.setLayoutData(gd);
    signerSubjectDecoration = new ControlDecoration(signerSubjectText, SWT.LEFT
        | SWT.TOP);
    signerSubjectDecoration.hide();
    // Each keystroke re-validates both fields and toggles the Enable Signing button.
    signerSubjectText.addModifyListener(new KeystoreModifyListener());
    signerSubjectText.addTraverseListener(new KeystoreTraverseListener());
    
    label = new TransLabel(getBranding(), main);
    label.setText("Timestamp URL:");
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
        false, false));
    tsaURLText = new TransText("timestampurl", getBranding(), main, SWT.BORDER | SWT.TRANSPARENT);
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.horizontalIndent = 6;
    tsaURLText.setLayoutData(gd);
    tsaURLDecoration = new ControlDecoration(tsaURLText, SWT.LEFT
        | SWT.TOP);
    tsaURLDecoration.hide();
    tsaURLText.addModifyListener(new KeystoreModifyListener());
    tsaURLText.addTraverseListener(new KeystoreTraverseListener());
    
    label = new TransLabel(getBranding(), main);
    label.setText("Require signing:");
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
        false, false));
    requireSigningCheckbox = new TransCheckbox("requiresigning", getBranding(), main);
    requireSigningCheckbox.setText("When enabled, only signed installers appear on the portal.");
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.horizontalIndent = 6;
    requireSigningCheckbox.setLayoutData(gd);   
    requireSigningCheckbox.addSelectionListener(new KeystoreSelectionListener());
    requireSigningCheckbox.addTraverseListener(new KeystoreTraverseListener());
    
    TransLabel text2 = new TransLabel(getBranding(), main);
    text2.setText("Make sure that the certificate, such as the .p12 and .cer files, " +
    		"has been loaded into the system(s) that will sign installers " +
    		"and the Mac OS X signing agent has been installed.");
    gd = GridLayoutUtil.toWrapData(new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1));
    gd.verticalIndent = 10;
    text2.setLayoutData(gd);  
    
    // Each getter result is checked for null before setText, so a partly filled configuration
    // leaves the missing fields empty.
    if (existingSigning != null) {
      requireSigningCheckbox.setSelection(existingSigning.isRequireSignedInstallers());
      if (existingSigning.getSignerID() != null)
        signerSubjectText.setText(existingSigning.getSignerID());
      if (existingSigning.getTimestampURL()!= null)
        tsaURLText.setText(existingSigning.getTimestampURL());
    }
    
    // If the button does not exist yet, this call still sets the decorations, and
    // createButtonsForButtonBar validates again once the button exists.
    final boolean valid = validate();
    if (enableButton != null)
      enableButton.setEnabled(valid);
    
    return main;
  }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The button starts disabled, then validate() enables it only when the prefilled values
    // already pass.
    enableButton = createButton(parent, OK, "Enable Signing", true);
    enableButton.setEnabled(false);
    createButton(parent, CANCEL, "Cancel", false);
    final boolean valid = validate();
    enableButton.setEnabled(valid);
  }

  /**
   * Both checks run, and the non-short-circuit &= updates both decorations even when the first one
   * fails, so every error is shown at once; for example an empty signer ID with a malformed URL
   * marks both fields.
   */
  private boolean validate() {
    String keystoreError = validateSignerSubject();
    String aliasError = validateTSAURL();

    boolean isValid = true;
    isValid &= updateDecoration(keystoreError, signerSubjectDecoration);
    isValid &= updateDecoration(aliasError, tsaURLDecoration);
    return isValid;
  }

  private String validateSignerSubject() {
    // Only a zero-length value is rejected; a value of spaces passes.
    if (signerSubjectText.getText().length() == 0)
      return "You must specify the signer subject for your certificate.";
    else
      return null;
  }
  
  /**
   * An empty value means no timestamp URL; otherwise the text must convert to a URI and then to a
   * URL, and any exception from either step counts as badly formatted.
   */
  private String validateTSAURL() {
    String tsaURL = tsaURLText.getText();
    if (tsaURL.length() == 0) {
      return null; // optional
    }
    try {
    	URIUtil.fromString(tsaURL).toURL();
    } catch (Exception e) {
    	return "TSA URL is not correctly formatted";
    }
    return null;
  }  
  
  /**
   * Shows or hides one field's error marker and reports whether that field is valid. The standard
   * error image is looked up only the first time the decoration needs one.
   */
  private boolean updateDecoration(String errorMessage, ControlDecoration decoration) {
    if (errorMessage != null) {
      decoration.setDescriptionText(errorMessage);
      if (decoration.getImage() == null) {
        decoration.setImage(FieldDecorationRegistry.getDefault()
            .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
      }
      decoration.show();
      return false;
    } else {
      decoration.hide();
      return true;
    }
  }

  /**
   * For OK the request is built before calling super, so it holds the widget values while they are
   * still readable. Any other button leaves settingRequest null.
   */
  protected void buttonPressed(int buttonId) {
    if (buttonId == OK) {
      settingRequest = new SigningSettingRequest();
      settingRequest.setOSXAction(SigningSettingRequest.Action.set);
      final ServerRuntimeOSXSigning osxSigning = new ServerRuntimeOSXSigning();
      settingRequest.setOSXSigning(osxSigning);
      osxSigning.setRequireSignedInstallers(requireSigningCheckbox.getSelection());
      // A blank timestamp field is passed on as the field's text, not turned into null.
      osxSigning.setTimestampURL(tsaURLText.getText());
      osxSigning.setSignerID(signerSubjectText.getText());
    }

    super.buttonPressed(buttonId);
  }

  /**
   * Returns null unless the dialog was closed with OK.
   */
  public SigningSettingRequest getSettingsRequest() {
    return settingRequest;
  }
  
  public class KeystoreSelectionListener extends SelectionAdapter {
    public void widgetSelected(SelectionEvent e) {
      final boolean valid = validate();
      if (enableButton != null)
        enableButton.setEnabled(valid);
    }
  }

  public class KeystoreModifyListener implements ModifyListener {
    public void modifyText(ModifyEvent e) {
      final boolean valid = validate();
      if (enableButton != null)
        enableButton.setEnabled(valid);
    }
  }  
  
  /**
   * Turns Return in any field into a validated press of OK.
   */
  private class KeystoreTraverseListener implements TraverseListener {
    public void keyTraversed(TraverseEvent e) {
      if (e.detail == SWT.TRAVERSE_RETURN) {
        // Cancels the default Return handling so the dialog is only confirmed through the
        // validated path below.
        e.doit = false;
        // Deferred so the key event finishes first; the dialog may already be disposed by the time
        // this runs, hence the disposal check.
        e.widget.getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            if (!signerSubjectText.isDisposed() && validate()) {
              buttonPressed(OK);
            }
          }          
        });
      }
    }    
  }
  
}

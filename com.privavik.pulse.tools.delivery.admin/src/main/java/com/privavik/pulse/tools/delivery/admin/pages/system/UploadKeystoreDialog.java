/*
 * Collects a JKS signing keystore, its password, the signing key alias, the key password and an
 * optional TSA URL, and turns them into an UploadKeystoreRequest. Browsing reads the chosen file
 * into memory. Each successful browse and each edit of the password, alias, key password or URL
 * field reruns validate(). validate() parses those bytes, checks the alias and the key's X509
 * certificate, shows error decorations and decides whether Upload is enabled. The parsed KeyStore
 * and the password it was loaded with are cached between validations, so an unchanged password
 * skips reparsing. On OK, buttonPressed copies the field values and the in-memory bytes into the
 * request that getUploadRequest returns.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreRequest;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The alias, signing key password and TSA fields stay disabled until validate() accepts both the
 * keystore file and its password, because their checks all read the parsed keystoreObject.
 */
public class UploadKeystoreDialog extends TransDialog {
    /**
     * Input field for keystore
     */
    private TransText keystoreText;
    /**
     * Each decoration shows an error icon and message beside its field; every one is created
     * hidden, and updateDecoration is the only method that shows one.
     */
    private ControlDecoration keystoreDecoration;
 
    /**
     * Upload keystore button
     */
    private Button uploadButton;
 
    /**
     * Browse... button
     */
    private Button keystoreBrowse;

    /**
     * Input for keystore password
     */
    private TransText keystorePassText;
    private ControlDecoration keystorePassDecoration;

    /**
     * Input for keystore key alias for signing
     */
    private TransText signingKeyAliasText;
    private ControlDecoration signingKeyAliasDecoration;

    /**
     * Input for keystore signing key password
     */
    private TransText signingKeyPasswordText;
    private ControlDecoration signingKeyPasswordDecoration;

    /**
     * Input for TSA URL
     */
    private TransText tsaURLText;
    private ControlDecoration tsaURLDecoration;
    
    /**
     * Contents of selected keystore file
     */
    private byte[] keystoreByteArray;
    
    /**
     * An object representation of the keystore
     */
    private KeyStore keystoreObject;
    
    /**
     * The password that the keystore was parsed with. Paired with keystoreObject
     */
    private String keystoreObjectPassword;
    
    /**
     * The final upload request answer from the user.
     */
    private UploadKeystoreRequest uploadRequest;

    /**
     * Expiry of the signing key's certificate in epoch milliseconds, taken from getNotAfter after
     * checkValidity passes in validateSigningKeyPassword and copied into the request. It is 0
     * until a certificate passes that check.
     */
    private long signingKeyExpiresOn;

    /**
     * The branding provider goes to TransDialog and comes back through getBranding(), which every
     * label, text field and composite below uses.
     */
    protected UploadKeystoreDialog(ITransDialogBrandingProvider b,
            Shell parentShell) {
        super(b, parentShell);
    }
    
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        shell.setText("Upload Keystore");
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        // Three-column grid: label, input, and a third cell that only the keystore row fills with
        // its Browse button; every other input spans two columns so the inputs line up.
        TransComposite root = new TransComposite("changedialog", getBranding(), parent);
        GridLayout rootGrid = new GridLayout(3, false);
        rootGrid.marginHeight = 10;
        rootGrid.marginWidth = 10;
        root.setLayout(rootGrid);
        
        GridData rootData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Dialog units scale with the dialog font, so the preferred width follows the font size
        // rather than a fixed pixel count.
        rootData.widthHint = convertHorizontalDLUsToPixels(300);
        root.setLayoutData(rootData);
        
        // Instructions
        TransLabel intro = new TransLabel(getBranding(), root);
        intro.setText("Configure the signing keystore to use for your organization.");
        intro.setLayoutData(GridLayoutUtil.toWrapData(new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1)));
        
        // Keystore File
        TransLabel keystorePathLabel = new TransLabel(getBranding(), root);
        keystorePathLabel.setText("Keystore filename:");
        GridData keystorePathLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        
        // Read-only because only the Browse button fills it, and it then shows just the file name,
        // not the full path.
        keystoreText = new TransText("keystorepath", getBranding(), root, SWT.TRANSPARENT | SWT.BORDER | SWT.READ_ONLY);
        GridData keystorePathData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        keystorePathData.horizontalIndent = 6;
        keystoreText.setLayoutData(keystorePathData);
        keystoreDecoration = new ControlDecoration(keystoreText, SWT.LEFT | SWT.TOP);
        keystoreDecoration.hide();
        // No modify listener here: this field changes only in KeystoreBrowseListener, which calls
        // validate() itself after a successful read.
        keystoreText.addTraverseListener(new KeystoreTraverseListener());
        
        keystoreBrowse = new Button(root, SWT.PUSH);
        keystoreBrowse.setText("Browse...");
        keystoreBrowse.addSelectionListener(new KeystoreBrowseListener());
        TransCompatibility.setupControl(keystoreBrowse);

        // Keystore password
        TransLabel keystorePassLabel = new TransLabel(getBranding(), root);
        keystorePassLabel.setText("Keystore password:");
        keystorePassLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

         keystorePassText = new TransText("keystorepass",getBranding(), root, SWT.TRANSPARENT | SWT.BORDER | SWT.PASSWORD);
         GridData keystorePassData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
         keystorePassData.horizontalIndent = 6;
         keystorePassText.setLayoutData(keystorePassData);
         keystorePassDecoration = new ControlDecoration(keystorePassText, SWT.LEFT | SWT.TOP);
         keystorePassDecoration.hide();
         // Each keystroke reruns validate(), which reparses the keystore whenever the typed text
         // differs from the cached password.
         keystorePassText.addModifyListener(new KeystoreModifyListener());
         keystorePassText.addTraverseListener(new KeystoreTraverseListener());

        // Signing key alias in keystore
         TransLabel signingKeyAliasLabel = new TransLabel(getBranding(), root);
         signingKeyAliasLabel.setText("Signing key alias:");
         signingKeyAliasLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
         
         signingKeyAliasText = new TransText("signingkeyalias",getBranding(), root, SWT.TRANSPARENT | SWT.BORDER);
         GridData signingKeyAliasData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
         signingKeyAliasData.horizontalIndent = 6;
         signingKeyAliasText.setLayoutData(signingKeyAliasData);
         signingKeyAliasDecoration = new ControlDecoration(signingKeyAliasText, SWT.LEFT | SWT.TOP);
         signingKeyAliasDecoration.hide();
         signingKeyAliasText.addModifyListener(new KeystoreModifyListener());
         signingKeyAliasText.addTraverseListener(new KeystoreTraverseListener());
         // Starts disabled, like the key password and TSA fields below, because no keystore is
         // loaded yet.
         signingKeyAliasText.setEnabled(false);

        // Signing key password
        TransLabel signingKeyPasswordLabel = new TransLabel(getBranding(), root);
        signingKeyPasswordLabel.setText("Signing key password:");
        signingKeyPasswordLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

         signingKeyPasswordText = new TransText("signingkeypass",getBranding(), root, SWT.TRANSPARENT | SWT.BORDER | SWT.PASSWORD);
         GridData signingKeyPasswordData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
         signingKeyPasswordData.horizontalIndent = 6;
         signingKeyPasswordText.setLayoutData(signingKeyPasswordData);
         signingKeyPasswordDecoration = new ControlDecoration(signingKeyPasswordText, SWT.LEFT | SWT.TOP);
         signingKeyPasswordDecoration.hide();
         signingKeyPasswordText.addModifyListener(new KeystoreModifyListener());
         signingKeyPasswordText.addTraverseListener(new KeystoreTraverseListener());
         signingKeyPasswordText.setEnabled(false);

        // TSA URL - optional
         TransLabel tsaURLLabel = new TransLabel(getBranding(), root);
         tsaURLLabel.setText("TSA timestamp URL:");
         tsaURLLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
         
         tsaURLText = new TransText("tsaurl",getBranding(), root, SWT.TRANSPARENT | SWT.BORDER);
         GridData tsaURLData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
         tsaURLData.horizontalIndent = 6;
         tsaURLText.setLayoutData(tsaURLData);
         tsaURLDecoration = new ControlDecoration(tsaURLText, SWT.LEFT | SWT.TOP);
         tsaURLDecoration.hide();
         tsaURLText.addModifyListener(new KeystoreModifyListener());
         tsaURLText.addTraverseListener(new KeystoreTraverseListener());
         tsaURLText.setEnabled(false);
        
        // Runs once on the empty form, so the missing-file and missing-password errors show from
        // the start and the dependent fields stay disabled. uploadButton is not touched because
        // validate() never reads it.
        validate();
        
        return root;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        uploadButton = createButton(parent, IDialogConstants.OK_ID, "Upload Keystore", true);
        // Upload starts disabled. Only KeystoreModifyListener and KeystoreBrowseListener change
        // its state, from the result of validate() or a failed file selection.
        uploadButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }
    
    /**
     * Validate input fields. If all valid, return true; false otherwise.
     * If invalid, input decorations are updated to the failed input.
     */
    private boolean validate() {
        // True if the selected file is a valid keystore with a valid signing key
        boolean isValid = true;
        
        // The check is called before the &&, so every field's decoration is refreshed even after
        // an earlier failure; writing isValid && check would skip the later checks and leave stale
        // errors.
        isValid = updateDecoration(validateKeystorePath(), keystoreDecoration) && isValid;
        isValid = updateDecoration(validateKeystorePass(), keystorePassDecoration) && isValid;
        
        if (isValid) {
            signingKeyAliasText.setEnabled(true);
            signingKeyPasswordText.setEnabled(true);
            tsaURLText.setEnabled(true);

            isValid = updateDecoration(validateSigningKeyAlias(), signingKeyAliasDecoration) && isValid;
            // Must come after the alias update: validateSigningKeyPassword returns null while the
            // alias decoration is visible, so only the alias error shows in that case.
            isValid = updateDecoration(validateSigningKeyPassword(), signingKeyPasswordDecoration) && isValid;
            isValid = updateDecoration(validateTSAURL(), tsaURLDecoration) && isValid;
        } else {
            signingKeyAliasText.setEnabled(false);
            signingKeyPasswordText.setEnabled(false);
            tsaURLText.setEnabled(false);
            // Passing null hides any stale error on fields that are now disabled and cannot be
            // corrected yet.
            updateDecoration(null, signingKeyAliasDecoration);
            updateDecoration(null, signingKeyPasswordDecoration);
            updateDecoration(null, tsaURLDecoration);
        }
        
        return isValid;
    }
    
    /**
     * Invalid if no keystore file is selected
     * 
     * @return null if valid
     */
    private String validateKeystorePath() {
        if(keystoreByteArray == null) {
            return "You must browse to your keystore file";
        } else {
            return null;
        }
    }
    
    /**
     * Invalid if password cannot be used to unlock the selected keystore file
     * 
     * @return null if valid
     */
    private String validateKeystorePass() {
        // Password must not be empty
        final String password = keystorePassText.getText();
        if (password.length() == 0) {
            return "You must specify the keystore password";
        }
        
        // Require keystore to validate password
        if (keystoreByteArray == null) {
            // Without file bytes the password cannot be checked, so it counts as valid here and
            // only the path check reports the problem.
            return null;
        }
        
        // Reuse the already parsed keystore if the password is unchanged
        if (keystoreObject != null) {
            // keystoreObjectPassword is assigned together with keystoreObject, so it is set
            // whenever the cache is. Clearing the cache on a mismatch means a failed parse below
            // leaves no keystore loaded under the old password.
            if (keystoreObjectPassword.equals(password)) {
                return null;
            } else {
                keystoreObject = null;
            }
        }

        // Parse the new keystore and password
        try {
            // Only the JKS type is requested. A file in another format fails in load and is
            // reported with the same incorrect-password message as a wrong password.
            KeyStore keystore = KeyStore.getInstance("JKS");
            
            // load throws when the password fails the keystore's integrity check or the data is
            // malformed; both cases reach the outer catch.
            keystore.load(new ByteArrayInputStream(keystoreByteArray), password.toCharArray());
            
            // Keystore is now valid
            keystoreObject = keystore;
            keystoreObjectPassword = password;
            
            // Attempt to find an alias that is a key
            // Only set if an unambiguous alias is found
            String autoSelectAlias = null;
            // Example: aliases "a" (key entry) and "b" (trusted certificate) select "a"; two key
            // entries clear the choice and stop the loop, leaving the alias field unchanged.
            Enumeration<String> aliases = keystoreObject.aliases();
            try {
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (keystoreObject.isKeyEntry(alias)) {
                        if (autoSelectAlias == null) {
                            autoSelectAlias = alias;
                        } else {
                            autoSelectAlias = null;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore ambiguity search errors
                autoSelectAlias = null;
            }
            // Runs only after a fresh parse, not on a cache hit, and overwrites whatever alias was
            // already in the field.
            if (autoSelectAlias != null) {
                signingKeyAliasText.setText(autoSelectAlias);
            }
        } catch (Exception e) {
            return "Incorrect keystore password";
        }
        
        return null;
    }
    
    /**
     * Invalid if user-specified (or auto-selected) alias is empty, does not exist
     * or is not a key entry
     * 
     * @return null if valid
     */
    private String validateSigningKeyAlias() {
        // Cannot be blank
        String alias = signingKeyAliasText.getText();
        if (alias.length() == 0) {
            return "You must specify the signingKey alias";
        }
        
        try {
            // isKeyEntry returns false both for an alias that does not exist and for a
            // certificate-only entry, so both produce the same message.
            if (keystoreObject.isKeyEntry(signingKeyAliasText.getText())) {
                return null;
            } else {
                return "Alias does not exist in keystore";
            }
        } catch (Exception e) {
            return "Unable to check for alias in keystore";
        }
    }
    
    /**
     * Invalid if the signing key password does not unlock the signing key or
     * its certificate is not a currently valid X509 certificate
     * 
     * @return null if valid
     */
    private String validateSigningKeyPassword() {
        // If the signing key alias already shows an error, do not validate the signing key
        if (signingKeyAliasDecoration.isVisible()) {
            // The alias result already makes validate() fail, so this check only avoids a second,
            // misleading error on the key password.
            return null;
        }
        
        // Accept the keystore password if given nothing
        String password = signingKeyPasswordText.getText();
        if (password.length() == 0) {
            // Example: a blank key password with keystore password "x" tries "x" for the key. This
            // matches buttonPressed, which sends the keystore password when this field is empty.
            password = keystorePassText.getText();
        }

        try {
            // getKey returns null when the alias has no key, and throws when the password cannot
            // recover the key; the throw goes to the outer catch.
            Key key = keystoreObject.getKey(signingKeyAliasText.getText(), password.toCharArray());
            if (key != null) {
                Certificate cert = keystoreObject.getCertificate(signingKeyAliasText.getText());
                if (cert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) cert;
                    try {
                        // checkValidity throws CertificateExpiredException once notAfter has
                        // passed. The generic catch swallows it and control falls through to the
                        // expired message; the same happens if the clock comparison below fails.
                        x509.checkValidity();
                        signingKeyExpiresOn = x509.getNotAfter().getTime();
                        if (System.currentTimeMillis()<signingKeyExpiresOn) {
                            return null;
                        }
                    } catch (CertificateNotYetValidException e) {
                        // Dates use the default locale's medium date format, here for the first
                        // day the certificate becomes valid.
                        return new StringBuilder("Certificate is not valid until ").append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(x509.getNotBefore())).toString();
                    } catch (Exception e) {
                    }
                    // Reached after an expired-certificate exception or a failed clock comparison,
                    // and reports the notAfter date.
                    return new StringBuilder("Certificate expired on ").append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(x509.getNotAfter())).toString(); 
                } else {
                    return "Certificate does not appear valid for signing; it is not an X509 certificate";
                }
            }
            return "Unable to read key using signing key password in keystore";
        } catch (Exception e) {
            // When the field is blank the keystore password was the one tried, so the message asks
            // for a separate key password instead of calling the typed one wrong.
            if (signingKeyPasswordText.getText().length()==0) {
                return "You must supply the signing key password";
            }
            return "Signing key password is not valid";
        }
    }

    /**
     * Invalid if user specified TSA URL is not empty and is incorrectly formatted
     * 
     * @return null if valid
     */
    private String validateTSAURL() {
        // An empty TSA URL is allowed
        String tsaURL = tsaURLText.getText();
        if (tsaURL.length()==0) {
            return null;
        }
        
        try {
            // Any exception from building the URI or converting it marks the text invalid; toURL
            // rejects a URI that is not absolute or whose scheme has no URL handler.
            URIUtil.fromString(tsaURL).toURL();
        } catch (Exception e) {
            return "TSA URL is not correctly formatted";
        }

        return null;
    }

    /**
     * Convenience function for validating fields; shows or hides the error decoration.
     * 
     * @return True if valid, false if invalid.
     */
    private boolean updateDecoration(String errorMessage, ControlDecoration field) {
        if (errorMessage != null) {
            field.setDescriptionText(errorMessage);
            // The error image is looked up once from the shared JFace registry; later calls only
            // change the text and visibility.
            if (field.getImage() == null) {
                FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
                field.setImage(fieldDecoration.getImage());
            }
            field.show();
            return false;
        } else {
            field.hide();
            return true;
        }
    }
    
    /**
     * Builds the request only for OK, before super closes the dialog. Any other button leaves
     * uploadRequest unchanged, so it stays null unless OK was handled.
     */
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            uploadRequest = new UploadKeystoreRequest();
            // Only the displayed file name is sent here; the keystore bytes travel through the
            // stream provider set below.
            uploadRequest.setKeystoreFilename(keystoreText.getText());
            uploadRequest.setKeystorePassword(keystorePassText.getText());
            uploadRequest.setSigningKeyAlias(signingKeyAliasText.getText());
            if (signingKeyPasswordText.getText().length()>0) {
                uploadRequest.setSigningKeyPassword(signingKeyPasswordText.getText());
            } else {
                uploadRequest.setSigningKeyPassword(keystorePassText.getText());
            }
            // Uses the expiry recorded by the last certificate that passed validation.
            uploadRequest.setSigningKeyExpiresOn(signingKeyExpiresOn);
            if (tsaURLText.getText().length()>0) {
                uploadRequest.setTsaURL(tsaURLText.getText());
            }
            // The provider keeps a reference to the same array read by the browse listener.
            uploadRequest.setStreamProvider(new KeystoreBinaryProvider(keystoreByteArray));
        }
        super.buttonPressed(buttonId);
    }

    public UploadKeystoreRequest getUploadRequest() {
        return uploadRequest;
    }
    
    private class KeystoreTraverseListener implements TraverseListener {
        // On Enter, re-validate asynchronously and press the upload button if all input is valid
        public void keyTraversed(TraverseEvent e) {
            if (e.detail==SWT.TRAVERSE_RETURN) {
                // Cancelling the traversal stops Return from firing the default button directly,
                // so an upload only happens after validate() passes.
                e.doit = false;
                // asyncExec defers validation until processing of the current key event has
                // finished.
                e.widget.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        if (validate()) {
                            // Calls buttonPressed directly, so Return can upload without going
                            // through the Upload button's enabled state.
                            buttonPressed(IDialogConstants.OK_ID);
                        }
                    }
                });
            }
        }
    }

    public class KeystoreBrowseListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            FileDialog browseFileDialog = new FileDialog(getShell());
            String keystorePath = browseFileDialog.open();
            // A cancelled file dialog returns null and leaves the previous selection and
            // validation state untouched.
            if (keystorePath == null) {
                return;
            } else {
                // Prevent already-set paths from being used in case of failure
                keystoreText.setText("");
                // keystoreObject is cleared as well, so a cached parse of the old file is never
                // reused with a password check on new bytes.
                keystoreByteArray = null;
                keystoreObject = null;
                uploadButton.setEnabled(false);
            }
            
            File keystoreFile = new File(keystorePath);
            // The failure branches only set the keystore decoration and do not call validate(), so
            // the other fields keep their earlier state while Upload stays disabled.
            if (!keystoreFile.isFile()) {
                // A folder or missing path was chosen
                updateDecoration("Selected path is not a file", keystoreDecoration);
            } else {
                // Restrict keystores to a maximum of 1 MB
                if (keystoreFile.length() > 1000 * 1000) {
                    updateDecoration("Selected path is too large to be a keystore", keystoreDecoration);
                } else {
                    // Read keystore into buffer
                    try (DataInputStream fileReader = new DataInputStream(new FileInputStream(keystoreFile))) {
                        // The 1,000,000-byte limit above keeps the length within int range, so
                        // this cast cannot overflow; readFully throws if the file ends before the
                        // array is filled.
                        byte[] keystoreData = new byte[(int) keystoreFile.length()];
                        fileReader.readFully(keystoreData);
                        
                        // Reading was successful, so apply it
                        keystoreByteArray = keystoreData;
                        // Only the file name is shown and sent; the full path is not kept.
                        keystoreText.setText(keystoreFile.getName());
                        
                        // Update validation status
                        uploadButton.setEnabled(validate());
                    } catch (Exception e2) {
                        // keystoreByteArray is assigned only after a full read, so any failure
                        // leaves it null and the file counts as not selected.
                        updateDecoration("Unable to read from selected file", keystoreDecoration);
                    }
                }
            }
        }
    }
    
    /**
     * Provides a keystore file as "keystore.jks" in a binary stream
     */
    public static final class KeystoreBinaryProvider implements IBinaryStreamProvider {
        private byte[] keystoreByteArray;
        
        /**
         * Holds the array reference it is given; each stream below reads the current contents of
         * that array.
         */
        public KeystoreBinaryProvider(byte[] keystoreByteArray) {
            this.keystoreByteArray = keystoreByteArray;
        }
        
        @Override
        public Set<String> getStreamNames() {
            // The single stream is always named "keystore.jks", whatever the selected file was
            // called.
            return Collections.singleton("keystore.jks");
        }
        
        @Override
        public InputStream getStreamByName(String name) throws IOException {
            if (name.equals("keystore.jks")) {
                // Each call returns a fresh stream over the same bytes, so the keystore can be
                // read more than once.
                return new ByteArrayInputStream(keystoreByteArray);
            } else {
                // Unknown names give null rather than an exception.
                return null;
            }
        }
    }

    /**
     * Shared by the keystore password, alias, key password and TSA URL fields; every edit reruns
     * the full validate() and sets the Upload button from its result.
     */
    public class KeystoreModifyListener implements ModifyListener {
        public void modifyText(ModifyEvent e) {
            boolean result = validate();
            uploadButton.setEnabled(result);
        }
    }
}

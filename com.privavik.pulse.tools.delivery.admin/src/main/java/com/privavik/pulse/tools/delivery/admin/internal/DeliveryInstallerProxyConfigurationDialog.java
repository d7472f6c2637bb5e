/*
 * Shows a dialog for the proxy host, port and optional user name and password. The text fields
 * start from the console's startup proxy properties. Once the buttons exist, populateProxy
 * overwrites them from the proxy chosen by the active communication settings, if there is one.
 * Every text edit and every toggle of the checkbox re-runs validate, which updates the error
 * decorations and enables or disables OK. Pressing OK copies the widget values into fields that
 * the getters expose, and isSystemProxy compares those values with the active settings' proxy.
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Collects proxy host, port and optional credentials; after OK the caller reads the values through
 * the getters, trimmed except for the password.
 */
public class DeliveryInstallerProxyConfigurationDialog extends TransDialog {
    private static final String DEFAULT_PROXY_PORT = "3128";
    /**
     * These initial values come from the startup proxy properties when the dialog is constructed.
     * A null user name later decides whether authentication starts out unchecked.
     */
    private String userName = ConsoleStartupServices.getInstance().getProxyData().getProperty( "proxy.server.user" );
    /**
     * Stays null until OK is pressed, because only buttonPressed assigns it.
     */
    private String secret;
    private String proxyServer = ConsoleStartupServices.getInstance().getProxyData().getProperty( "proxy.server.url" );
    private String proxyServerPort = ConsoleStartupServices.getInstance().getProxyData().getProperty( "proxy.server.port" );
    private TransText userNameText;
    private TransText secretText;
    private TransText proxyServerText;
    private TransText proxyServerPortText;
    private Button okButton;
    private ControlDecoration userNameError;
    private ControlDecoration proxyServerError;
    private ControlDecoration proxyServerPortError;
    private TransCheckbox proxyAuthRequried;
    /**
     * Assigned only by populateProxy; it stays null if the button bar was never created.
     * buttonPressed and isSystemProxy check for that null.
     */
    private AbstractConnectionSettings activeSettings;

    protected DeliveryInstallerProxyConfigurationDialog( ITransDialogBrandingProvider branding, Shell parentShell ) {
        super( branding, parentShell );
    }

    @Override
    protected void configureShell( Shell newShell ) {
        super.configureShell( newShell );
        newShell.setText( "Proxy configuration" );
    }
    
    /**
     * Defaults proxy from Eclipse
     * 
     * @see AbstractConnectionSettings#selectProxy()
     */
    private void populateProxy() {
        // JFace builds the dialog area before the button bar, so all text widgets exist by the
        // time this runs from createButtonsForButtonBar. Their setText calls fire the modify
        // listeners, which re-validate against the OK button that now exists.
        activeSettings = CommunicationsServices.getActiveSettings();
        IProxyData selectedProxy = activeSettings.selectProxy();
        if( selectedProxy != null ) { 
            if( selectedProxy.getHost() != null )
                proxyServerText.setText( selectedProxy.getHost() );
            // When the chosen proxy has no port (-1), the field shows 3128 instead. buttonPressed
            // undoes this substitution when the user leaves 3128 unchanged.
            if( selectedProxy.getPort() == -1 ) 
                proxyServerPortText.setText( DEFAULT_PROXY_PORT );
            else 
                proxyServerPortText.setText( Integer.toString( selectedProxy.getPort() ) );
            // Authentication is switched on whenever a proxy was selected, even one without
            // credentials. Because SWT does not raise selection events for a programmatic
            // setSelection, the fields are enabled by hand here.
            proxyAuthRequried.setSelection( true );
            userNameText.setEnabled( true );
            if( selectedProxy.getUserId() != null )
                userNameText.setText( selectedProxy.getUserId() );
            userNameText.forceFocus();
            secretText.setEnabled( true );
            if( selectedProxy.getPassword() != null )
                secretText.setText( selectedProxy.getPassword() );
        }
    }

    @Override
    protected Control createDialogArea( Composite parent ) {
        TransComposite dialog = new TransComposite( "proxydialog", getBranding(), parent, SWT.BORDER );
        GridLayout layout = new GridLayout( 2, false );
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        dialog.setLayout( layout );

        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true );
        gd.widthHint = convertHorizontalDLUsToPixels( 300 );
        dialog.setLayoutData( gd );

        TransLabel description = new TransLabel( getBranding(), dialog );
        description.setText( "Configure your proxy data:" );
        gd = new GridData( SWT.FILL, SWT.TOP, false, false, 2, 1 );
        gd.widthHint = 50;
        description.setLayoutData( gd );

        TransLabel proxyServerLabel = new TransLabel( getBranding(), dialog );
        proxyServerLabel.setText( "Proxy server:" );
        gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
        proxyServerLabel.setLayoutData( gd );

        proxyServerText = new TransText( "proxydialogproxyserver", getBranding(), dialog, SWT.TRANSPARENT | SWT.BORDER );
        gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
        gd.horizontalIndent = 5;
        proxyServerText.setLayoutData( gd );
        // The text is set before the modify listener is added. That way no validation runs while
        // okButton is still null, since it is only created later in createButtonsForButtonBar.
        proxyServerText.setText( proxyServer != null ? proxyServer : "" );
        proxyServerError = new ControlDecoration( proxyServerText, SWT.TOP | SWT.LEFT );
        proxyServerError.hide();
        proxyServerText.addModifyListener( new DeliveryProxyModifyListener() );

        TransLabel proxyServerPortLabel = new TransLabel( getBranding(), dialog );
        proxyServerPortLabel.setText( "Proxy port:" );
        gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
        proxyServerPortLabel.setLayoutData( gd );

        proxyServerPortText = new TransText( "proxydialogproxyport", getBranding(), dialog, SWT.TRANSPARENT | SWT.BORDER );
        gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
        gd.horizontalIndent = 5;
        proxyServerPortText.setLayoutData( gd );
        proxyServerPortText.setText( proxyServerPort != null ? proxyServerPort : "" );
        proxyServerPortError = new ControlDecoration( proxyServerPortText, SWT.TOP | SWT.LEFT );
        proxyServerPortError.hide();
        proxyServerPortText.addModifyListener( new DeliveryProxyModifyListener() );

        proxyAuthRequried = new TransCheckbox( "requiresauthentication", getBranding(), dialog );
        gd = new GridData( SWT.RIGHT, SWT.CENTER, true, false, 2, 1 );
        gd.horizontalIndent = 5;
        proxyAuthRequried.setLayoutData( gd );
        proxyAuthRequried.setText( "Authentication required" );
        proxyAuthRequried.addSelectionListener( new AuthenticationRequiredListener() );

        TransLabel userNameLabel = new TransLabel( getBranding(), dialog );
        userNameLabel.setText( "User name:" );
        gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
        userNameLabel.setLayoutData( gd );

        userNameText = new TransText( "proxydialogusername", getBranding(), dialog, SWT.TRANSPARENT | SWT.BORDER );
        gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
        gd.horizontalIndent = 5;
        userNameText.setLayoutData( gd );
        userNameText.setText( userName != null ? userName : "" );
        userNameError = new ControlDecoration( userNameText, SWT.TOP | SWT.LEFT );
        userNameError.hide();
        userNameText.addModifyListener( new DeliveryProxyModifyListener() );

        TransLabel nameLabel = new TransLabel( getBranding(), dialog );
        nameLabel.setText( "Password:" );
        gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
        nameLabel.setLayoutData( gd );

        secretText = new TransText( "proxydialogsecret", getBranding(), dialog, SWT.TRANSPARENT | SWT.PASSWORD | SWT.BORDER );
        gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
        gd.horizontalIndent = 5;
        secretText.setLayoutData( gd );
        
        // An empty but non-null startup user name still leaves authentication checked and the
        // fields enabled.
        if (userName != null) {
            proxyAuthRequried.setSelection( true );
        } else {
            proxyAuthRequried.setSelection( false );
            userNameText.setEnabled( false );
            secretText.setEnabled( false );
        }

        return dialog;
    }

    /**
     * If the port, host and user name are all blank, the form counts as valid with every error
     * hidden, meaning no proxy. The password is not considered.
     */
    private boolean validate() {
        if (haveNoProxies()) {
            updateDecoration( null, userNameError);
            updateDecoration( null, proxyServerError);
            updateDecoration( null, proxyServerPortError);
            return true;
        }
            
        String userNameErrorMsg = null;
        // The user name is checked only while authentication is required. When the box is
        // unchecked, its decoration is left as it was.
        if (proxyAuthRequried.getSelection()) {
            userNameErrorMsg = checkUserNameError();
            updateDecoration( userNameErrorMsg, userNameError);
        }
        String serverErrorMsg = checkServerURLError();
        updateDecoration( serverErrorMsg, proxyServerError);
        String portErrorMsg = checkServerPortError();
        updateDecoration( portErrorMsg, proxyServerPortError );

        return userNameErrorMsg == null && serverErrorMsg == null && portErrorMsg == null;
    }
    
    private boolean haveNoProxies() {
        if (isEmptyText( proxyServerPortText ) && 
                isEmptyText( proxyServerText ) && 
                isEmptyText( userNameText ) )
            return true;
        return false;
    }

    /**
     * A disposed widget counts as non-empty, so disposal never makes haveNoProxies true.
     */
    private boolean isEmptyText( TransText textField ) {
        if (!textField.isDisposed()) {
            if( textField.getText().trim().length() == 0 )
                return true;
        }
        return false;
    }

    private String checkServerURLError() {
        if( proxyServerText.isDisposed() )
            return "Widget is disposed";
        String text = proxyServerText.getText().trim();
        String error = null;
        if( text.length() == 0 ) 
            error = "Proxy server is required";
        return error;
    }

    private String checkServerPortError() {
        if( proxyServerPortText.isDisposed() )
            return "Widget is disposed";
        String text = proxyServerPortText.getText().trim();
        String error = null;
        // For an empty port, Integer.valueOf("") also throws, so the message returned is "Invalid
        // proxy port". Any text that parses as an integer passes, including negative values such
        // as "-5"; "80a" fails.
        if( text.length() == 0 ) 
            error = "Proxy server is required";
        try {
            Integer.valueOf( text );
        } catch( Exception e ) {
            error = "Invalid proxy port";
        }
        return error;
    }

    private String checkUserNameError() {
        if( userNameText.isDisposed() )
            return "Widget is disposed";
        String text = userNameText.getText().trim();
        String error = null;
        if( text.length() == 0 ) 
            error = "User name is required";
        return error;
    }

    private void updateDecoration( String error, ControlDecoration deco ) {
        if( error != null ) {
            deco.setDescriptionText( error );
            // The error image is fetched from the registry only the first time, and only while the
            // decorated control is alive. Later errors just replace the description text.
            if (deco.getImage() == null) {
                Control control = deco.getControl();
                if (control != null && !control.isDisposed())
                    deco.setImage( FieldDecorationRegistry.getDefault().getFieldDecoration( FieldDecorationRegistry.DEC_ERROR ).getImage() );
            }
            deco.show();
        } else {
            deco.hide();
        }
    }

    @Override
    protected void createButtonsForButtonBar( Composite parent ) {
        okButton = createButton( parent, IDialogConstants.OK_ID, "OK", true );
        // The initial state of OK reflects the startup values. The populateProxy call that follows
        // may change it through the modify listeners.
        okButton.setEnabled( validate() );
        createButton( parent, IDialogConstants.CANCEL_ID, "Cancel", false );
        populateProxy();
    }

    @Override
    protected void buttonPressed( int buttonId ) {
        if( buttonId == IDialogConstants.OK_ID ) {
            userName = userNameText.getText().trim();
            // The password is kept exactly as typed, while the other values are trimmed.
            secret = secretText.getText();
            proxyServer = proxyServerText.getText().trim();
            String port = proxyServerPortText.getText().trim();
            // If an active proxy exists, the port still reads 3128, and that proxy has no port,
            // the stored port becomes "-1", so the displayed default is reported back as unset.
            // For example, Eclipse port -1 with field "3128" gives "-1", and Eclipse port 8080
            // with field "3128" gives "3128".
            if (activeSettings != null && activeSettings.selectProxy() != null && DEFAULT_PROXY_PORT.equals( port )) {
                if (activeSettings.selectProxy().getPort() == -1)
                    proxyServerPort = Integer.toString( -1 );
                else
                    proxyServerPort = port;
            } else {
                proxyServerPort = port;
            }
        }
        super.buttonPressed( buttonId );
    }

    public String getUserName() {
        return userName;
    }

    public String getSecret() {
        return secret;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public String getProxyServerPort() {
        return proxyServerPort;
    }

    /**
     * Return true if proxy has default settings from Eclipse
     */
    public boolean isSystemProxy() {
        if (activeSettings == null || activeSettings.selectProxy() == null)
            return false;
        // This returns true only for system proxy settings with a non-empty host equal to the
        // stored server. The stored port must also be non-empty and match the proxy's port, or be
        // "3128" when that port is -1.
        if (activeSettings.isSystemProxySettings()) {
            IProxyData proxy = activeSettings.selectProxy();
            if (!(proxy.getHost() == null || proxy.getHost().length() == 0)) {
                if (CompareUtil.nullSafeCompare( proxyServer, proxy.getHost() ) == 0) {
                    if (!(proxyServerPort == null || proxyServerPort.length() == 0)) {
                        if (proxy.getPort() != -1) {
                            if (proxyServerPort.equals( Integer.toString( proxy.getPort() ) ))
                                return true;
                        } else if (DEFAULT_PROXY_PORT.equals( proxyServerPort )) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private final class AuthenticationRequiredListener implements SelectionListener {
        public void widgetSelected( SelectionEvent e ) {
            if( !userNameText.isDisposed() ) {
                // Unchecking clears and disables both credential fields. Checking the box again
                // re-enables them empty, without restoring the previous text.
                if( !proxyAuthRequried.getSelection() ) {
                    userNameText.setText( "" );
                    userNameText.setEnabled( false );
                } else {
                    userNameText.setEnabled( true );
                }
            }
            if( !secretText.isDisposed() ) {
                if( !proxyAuthRequried.getSelection() ) {
                    secretText.setText( "" );
                    secretText.setEnabled( false );
                } else {
                    secretText.setEnabled( true );
                }
            }
            okButton.setEnabled( validate() );
        }

        public void widgetDefaultSelected( SelectionEvent e ) {
        }
    }

    private final class DeliveryProxyModifyListener implements ModifyListener {
        public void modifyText( ModifyEvent e ) {
            boolean isValid = validate();
            okButton.setEnabled( isValid );
        }
    }
}

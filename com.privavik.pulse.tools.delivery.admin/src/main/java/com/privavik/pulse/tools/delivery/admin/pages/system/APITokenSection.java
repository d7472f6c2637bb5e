/*
 * Builds an admin-console panel with an explanatory label and a button that requests an automation
 * API token from the server. A click first checks server connectivity, then asks for a passphrase
 * that isValid on this same object must accept. The passphrase plus a fixed salt is hashed to a
 * hex MD5 string, and only that hash is sent in an APITokenRequest. On an OK status the returned
 * token is copied to the system clipboard and shown in an information dialog; a failed status or
 * any thrown exception ends in an error dialog. The click handler uses the group field that
 * doCreateControls sets, so the controls must exist before any click.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenResponse;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.util.logging.Level;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class APITokenSection extends ConsoleImmutableModelObjectSection<ServerRuntime> implements
		SelectionListener, IInputValidator {

	/**
	 * Appended to the passphrase before hashing, so the hash sent for a given passphrase changes
	 * if this value changes.
	 */
	private static final String SALT = "flavor-the-mix";

	/**
	 * Root control of the section, kept so the click handler can reach its shell and display for
	 * dialogs and the clipboard.
	 */
	private TransGroup group;

	public APITokenSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	/**
	 * Lays out a one-column group holding the wrapping help label and a centered push button, and
	 * returns the group as the section's control.
	 */
	@Override
	protected Control doCreateControls(Composite parent) {
		final ITransBrandingProvider branding = getDashboard().getBranding();
		this.group = new TransGroup("apitokengroup", branding, parent);

		GridLayout gl = new GridLayout(1, false);
		// GridLayoutUtil.toGroupLayout adjusts gl first, so the margin and spacing set on the next
		// lines win over whatever it set for those two fields.
		GridLayoutUtil.toGroupLayout(gl);
		gl.marginRight = 10;
		gl.verticalSpacing = 12;
		this.group.setLayout(gl);
		this.group.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, false));
		this.group
				.setText("Automated Client Token Access");

		TransLabel label = getDashboard()
				.getToolkit()
				.createDirectLabel(
						group,
						"To automate certain actions within the Secure Delivery Center, you can request an API Token which will allow you to use Signing Ageng and Ant tasks to perform key functions.  The most common functions are for automating the import of third-party library versions, and promoting package changes.\n\nClick 'Request Token' to retrieve your own personal token.  You will be required to provide a passphrase that you'll also embed into your Ant scripts or when requested by your Signing Agent.");
		label.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
		label.setBackgroundContributor(group);
		
		Button finderButton = new Button(this.group, SWT.PUSH);
		finderButton.setText("Request token...");
		finderButton.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false,
				false));
		// The section itself handles the click; see widgetSelected.
		finderButton.addSelectionListener(this);
		this.group.applyAccessControlToChild(finderButton);
		TransCompatibility.setupControl(finderButton);

		return this.group;
	}

	/**
	 * Nothing in this section reads the ServerRuntime model, so a model change needs no UI update.
	 */
	@Override
	protected void modelChanged() {
	}

	/**
	 * Returns early without any request if the connectivity check fails or the passphrase dialog
	 * is closed with anything but OK.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (!getDashboard().validateServerConnectivity(group.getShell(),
				"Request Token"))
			return;
		
		TransDialogBrandingProvider branding = new TransDialogBrandingProvider(getDashboard());
		
		// Passing this as the validator lets isValid gate the input; the initial value is empty,
		// which isValid rejects.
		TransInputDialog d = new TransInputDialog(branding, group.getShell(),
				"Request Token", "Specify the passphrase that will be associated with this token.  "
				+ "You will need to use both the token and the passphrase within your Ant scripts y "
				+ "the Signing Agent.  Note that the passphrase will typically be visible in plain "
				+ "text and should not be the same as your normal password.\n\nWhat passphrase do "
				+ "you want to use?", "", this);
		
		if (d.open() != IDialogConstants.OK_ID)
			return;

		try {
			// Example: passphrase abcd is joined with the salt, encoded as UTF-8 and hashed to a
			// hex string; only that string goes into the request, never the passphrase itself.
			String passphrase = d.getValue();
			String token = BinarySignatureService
					.calculateHexedMD5((passphrase + SALT).getBytes("UTF-8"));
			APITokenRequest request = new APITokenRequest();
			request.setPassphraseHash(token);
			APITokenResponse result = DeliveryWebServiceClient
					.getInstance().invoke(request);

			// A non-OK status is reported with the status message; the token is read only in the
			// OK branch.
			if (!result.getStatus().isOK()) {
				TransMessageDialog
						.openError(
								branding,
								group.getShell(),
								"Error Requesting Token",
								"Unable to contact the server, or unexpected error occurred requesting the token.\n\n"
										+ result.getStatus().getMessage());
			} else {
				// A Clipboard holds a native resource, so it is disposed right after its contents
				// are set.
				Clipboard clipboard = new Clipboard(group.getDisplay());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard
						.setContents(
								new Object[] { result.getToken() },
								new Transfer[] { textTransfer });
				clipboard.dispose();
				TransMessageDialog
						.openInformation(
								branding,
								group.getShell(),
								"Token Created",
								"Your token has been placed on the Clipboard and is available below.  Use this token in combination with your passphrase to perform automated tasks.\n\nYour token: "
										+ result.getToken());
			}
		} catch (Exception ex) {
			// Any exception from the UTF-8 encoding, the web-service call or the clipboard is
			// logged at WARNING and shown to the user with the exception's text.
			DeliveryLog.io().log(Level.WARNING,
					"Unable to request token from server", ex);
			TransMessageDialog
					.openError(
							branding,
							group.getShell(),
							"Error Requesting Token",
							"Unable to contact the server, or unexpected error occurred requesting the token.\n\n"
									+ ex);
		}
	}

	/**
	 * Default selection of the button runs the same request flow as a click.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	/**
	 * Returns an error message, or null when the passphrase is acceptable. The checks run in
	 * order: empty, shorter than 4, then any character that is not a letter or digit per
	 * Character.isLetterOrDigit. So ab1 fails on length, and ab-12 fails on the character check.
	 */
	@Override
	public String isValid(String newText) {
		if (newText == null || newText.length() == 0)
			return "A passphrase must be provided";
		if (newText.length() < 4)
			return "A passphrase must be at least 4 characters long";
		for (char c : newText.toCharArray()) {
			if (!Character.isLetterOrDigit(c)) {
				return "Passphrases must only have letters or numbers";
			}
		}
		return null;
	}
}

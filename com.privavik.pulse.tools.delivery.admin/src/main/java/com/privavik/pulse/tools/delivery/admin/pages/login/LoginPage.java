/*
 * Builds the admin console login page as a stack of three panels (login form, busy indicator,
 * empty) and switches between them on the UI thread as login progress and client/server state
 * change. createContents builds the widgets, schedules a startup job and immediately applies the
 * state that job reports through clientStateChanged, which may also open a disconnected or
 * out-of-date popup. Typing revalidates both fields and enables the login button; the button,
 * Return or a field selection runs validation and then login. Login encodes the password and
 * schedules a background job that authenticates, shows the busy panel meanwhile and restores the
 * form afterwards, reporting failures as localized messages in a notification area. From the
 * disconnected popup the user can edit or clear proxy settings, which background jobs then save.
 */
package com.privavik.pulse.tools.delivery.admin.pages.login;

import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.ClientAuthenticationService;
import com.privavik.pulse.tools.delivery.admin.internal.ConfigureProxyCredentials;
import com.privavik.pulse.tools.delivery.admin.internal.ConsoleStartupServices;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Every panel change sets stackLayout.topControl and then lays out stackComposite, and each is
 * posted with asyncExec so it runs on the UI thread even when requested from a background job.
 */
public class LoginPage extends ConsoleDetailsPage {

	/**
	 * Read from the startup job in clientStateChanged: CONNECTED shows the login form, OUT_OF_DATE
	 * and DISCONNECTED show the busy panel plus a popup, and UNKNOWN falls to the default branch,
	 * which shows only the busy panel.
	 */
	public enum ClientState {
		CONNECTED, OUT_OF_DATE, UNKNOWN, DISCONNECTED
	}
	/**
	 * Parent of the three panels; only the one set as stackLayout.topControl is visible.
	 */
	private TransComposite stackComposite;
	private StackLayout stackLayout;
	private TransComposite loginComposite;
	private TransText userNameText;
	private ControlDecoration userNameDecoration;
	private TransText passwordText;
	private ControlDecoration passwordDecoration;
	private Button loginButton;
	/**
	 * Notification area below the form; notifyError fills it after a failed login.
	 */
	private TransNotification errors;
	private TransComposite workComposite;
	private TransWorkIndicator workingIndicator;
	private StartupAndPingServerJob startupJob;
	private TransComposite emptyComposite;
	/**
	 * Popup runnable for a disconnected server, kept so a later CONNECTED or OUT_OF_DATE state can
	 * close it; null when none is pending.
	 */
	private NotifyDisconnectedRunnable notifyDisconnectedRunnable;
	/**
	 * Last state read from the startup job in clientStateChanged.
	 */
	private ClientState clientState;

	public LoginPage(Composite parent, IAdminDashboard dashboard) {
		super("loginpage", parent, dashboard);
	}

	/**
	 * The three panels must exist as children of stackComposite before the startup job is
	 * scheduled, because clientStateChanged posts runnables that make them the top control. No top
	 * control is set here directly; the first visible panel comes from clientStateChanged.
	 */
	public void createContents() {
		stackComposite = new TransComposite("loginstack", branding, this);
		final GridData gd_stackComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		stackComposite.setLayoutData(gd_stackComposite);
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);

		loginComposite = new TransComposite("logincomp", branding, stackComposite);
		final GridData gd_loginComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		loginComposite.setLayoutData(gd_loginComposite);
		final GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		loginComposite.setLayout(gridLayout);
		createLoginContents();

		workComposite = new TransComposite("loginwork", branding, stackComposite);
		final GridData gd_loginWorkComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		workComposite.setLayoutData(gd_loginWorkComposite);
		final GridLayout gridLayout_1 = new GridLayout(1, false);
		gridLayout_1.marginHeight = 0;
		gridLayout_1.marginWidth = 0;
		workComposite.setLayout(gridLayout_1);

		emptyComposite = new TransComposite("loginempty", branding, stackComposite);
		emptyComposite.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createWorkContents();

		startupJob = new StartupAndPingServerJob(this, new CheckForClientUpdateCallback(getDashboard(), getShell()), getShell(), getDashboard());
		startupJob.schedule();
		// Applies whatever state the job reports right after scheduling it, so the page does not
		// stay blank while the job runs.
		clientStateChanged(startupJob);
	}

	/**
	 * Builds the centered work indicator, started in working mode; the runnables that show the
	 * login or empty panel switch it off again.
	 */
	private void createWorkContents() {
		final TransComposite workingComposite = new TransComposite("workcomp", branding, workComposite);
		final GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		workingComposite.setLayout(gridLayout);
		workingComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

		workingIndicator = new TransWorkIndicator(branding, workingComposite, 64, 64, 6);
		workingIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		workingIndicator.setWorking(true);
	}

	/**
	 * Two-column grid with labels on the left and fields on the right. The login button starts
	 * disabled and is enabled only by AcceptModifyListener.
	 */
	private void createLoginContents() {
		final TransComposite usernameAndPasswordComposite = new TransComposite("logincomp", branding, loginComposite);
		final GridLayout loginCompositeLayout = new GridLayout(2, false);
		loginCompositeLayout.marginHeight = 0;
		loginCompositeLayout.marginWidth = 0;
		usernameAndPasswordComposite.setLayout(loginCompositeLayout);
		final GridData gd_usernameAndPasswordComposite = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		// This 225 pixel indent pairs with the 225 pixel height hint of the error area added below
		// the form.
		gd_usernameAndPasswordComposite.verticalIndent = 225;
		usernameAndPasswordComposite.setLayoutData(gd_usernameAndPasswordComposite);

		final Control userNameLabel = getToolkit().createLocalizedMessageLabel(usernameAndPasswordComposite, LoginKeys.LOGIN_USERNAME);
		userNameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		userNameText = new TransText("username", getDashboard().getBranding(), usernameAndPasswordComposite, SWT.TRANSPARENT | SWT.BORDER);
		final GridData gd_userNameText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_userNameText.widthHint = 175;
		gd_userNameText.horizontalIndent = 6;
		userNameText.setLayoutData(gd_userNameText);
		// Hidden until validate finds an error; its image is assigned the first time
		// updateLoginError needs it.
		userNameDecoration = new ControlDecoration(userNameText, SWT.LEFT | SWT.TOP);
		userNameDecoration.hide();
		// Each field gets the same three listeners: typing revalidates and toggles the button,
		// Return logs in, and selection logs in.
		userNameText.addModifyListener(new AcceptModifyListener());
		userNameText.addTraverseListener(new AcceptTraverseListener());
		userNameText.addSelectionListener(new TextSelectionListener());

		final Control passwordLabel = getToolkit().createLocalizedMessageLabel(usernameAndPasswordComposite, LoginKeys.LOGIN_PASSWORD);
		passwordLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		passwordText = new TransText("password", getDashboard().getBranding(), usernameAndPasswordComposite, SWT.TRANSPARENT | SWT.PASSWORD | SWT.BORDER);
		final GridData gd_passwordText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_passwordText.widthHint = 175;
		gd_passwordText.horizontalIndent = 6;
		passwordText.setLayoutData(gd_passwordText);
		passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT | SWT.TOP);
		passwordDecoration.hide();
		passwordText.addModifyListener(new AcceptModifyListener());
		passwordText.addTraverseListener(new AcceptTraverseListener());
		passwordText.addSelectionListener(new TextSelectionListener());

		// Empty cell in the first column, so the login button lands under the fields in the second
		// column.
		new Label(usernameAndPasswordComposite, SWT.NONE);

		loginButton = new Button(usernameAndPasswordComposite, SWT.PUSH);
		final GridData gd_loginButton = new GridData(SWT.END, SWT.CENTER, false, false);
		gd_loginButton.verticalIndent = 5;
		loginButton.setLayoutData(gd_loginButton);
		loginButton.setText(getConfiguration().get(LoginKeys.LOGIN_BUTTON));
		loginButton.setEnabled(false);
		loginButton.addSelectionListener(new LoginButtonSelectionAdapter());
		TransCompatibility.setupControl(loginButton);
		
		final TransComposite errorsComposite = new TransComposite("errorscomp", branding, loginComposite);
		final GridLayout errorsLayout = new GridLayout(1, false);
		errorsLayout.marginHeight = 0;
		errorsLayout.marginWidth = 0;
		errorsComposite.setLayout(errorsLayout);
		final GridData gd_errorsComposite = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gd_errorsComposite.heightHint = 225;
		errorsComposite.setLayoutData(gd_errorsComposite);

		errors = getToolkit().createDirectNotification("notification", errorsComposite);
		final GridData gd_errors = new GridData(SWT.CENTER, SWT.FILL, true, false);
		gd_errors.widthHint = 300;
		errors.setLayoutData(gd_errors);

		// Runs once at creation, so empty fields already show their "required" decorations.
		validate();
	}

	/**
	 * A click validates and logs in synchronously on the UI thread.
	 */
	private class LoginButtonSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			new ValidateAndLoginRunnable().run();
		}
	}

	private class TextSelectionListener implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			new ValidateAndLoginRunnable().run();
		}
	}


	/**
	 * Return is posted with asyncExec, so validation and login run after the key event has been
	 * handled rather than inside the listener.
	 */
	private class AcceptTraverseListener implements TraverseListener {
		public void keyTraversed(TraverseEvent e) {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				e.widget.getDisplay().asyncExec(new ValidateAndLoginRunnable());
			}
		}
	}
	
	/**
	 * Logs in only when both fields pass validation. An encoding failure is only logged at SEVERE,
	 * and the user sees no message.
	 */
	private class ValidateAndLoginRunnable implements Runnable {
		@Override
		public void run() {
			if (validate()) {
				try {
					login();
				} catch (GeneralSecurityException ex) {
					DeliveryLog.admin().log(Level.SEVERE, "Could not log in due to encryption failure.", ex);
				}
			}
		}
	}

	/**
	 * Both values are trimmed, the same way checkPasswordError trims before checking length. The
	 * password is encoded on the UI thread, and only the encoded form is handed to the job.
	 */
	private void login() throws GeneralSecurityException {
		final String userName = userNameText.getText().trim();
		final String password = passwordText.getText().trim();

		final ClientAuthenticationService authService = ClientAuthenticationService.getInstance();
		final String epass = authService.encode(password);

		new LoginProgressJob(userName, epass).schedule();
	}

	/**
	 * System job (setSystem(true)), so the platform progress UI does not list it as user work.
	 */
	private class LoginProgressJob extends Job {
		private final String username;
		private final String password;

		public LoginProgressJob(String username, String password) {
			super("login");
			this.username = username;
			this.password = password;
			setSystem(true);
			setUser(false);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Requests the busy panel before the blocking login call; the finally block below puts
			// the form back.
			Display.getDefault().asyncExec(new ShowWorkingCompositeRunnable());
			try {
				IStatus authStatus = ConsoleStartupServices.getInstance().login(username, password, getDashboard(), userNameText);
				// Only results with ERROR severity are reported; any other result returns to the
				// form with no message.
				if (authStatus.matches(Status.ERROR)) {
					notifyError(authStatus);
				}
			} finally {
				// always bring the login form back
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						workingIndicator.setWorking(false);
						stackLayout.topControl = loginComposite;
						stackComposite.layout(true, true);
					}
				});
			}
			// Always returns OK; failures reach the user only through notifyError.
			return Status.OK_STATUS;
		}

		/**
		 * Maps the status code through AdminLoginError.fromCode to a localized message. For
		 * SERVER_UNAVAILABLE, the status message is passed to MessageFormat as argument 0.
		 * AUTHENTICATION_NOT_AVAILABLE and any code without its own case also log the status
		 * exception. OUT_OF_DATE is neither logged nor shown.
		 */
		private void notifyError(final IStatus status) {
			String message = null;
			boolean stackTrace = false;
			AdminLoginResponse.AdminLoginError code = AdminLoginResponse.AdminLoginError.fromCode(status.getCode());
			switch (code) {
			case INVALID_USER:
				message = getConfiguration().get(LoginKeys.ERROR_RESULT_INVALID_USER);
				break;
			case INVALID_PASSWORD:
				message = getConfiguration().get(LoginKeys.ERROR_RESULT_INVALID_PASSWORD);
				break;
			case OUT_OF_DATE:
				break;
			case SERVER_UNAVAILABLE:
				message = getConfiguration().get(LoginKeys.ERROR_RESULT_SERVER_UNAVAILABLE);
				message = MessageFormat.format(message, status.getMessage());
				break;
			case AUTHENTICATION_NOT_AVAILABLE:
				message = getConfiguration().get(LoginKeys.ERROR_RESULT_AUTHENTICATION_NOT_AVAILABLE);
				stackTrace = true;
				break;
			default:
				message = getConfiguration().get(LoginKeys.ERROR_RESULT_UNKNOWN);
				stackTrace = true;
				break;
			}

			// out of date is not reported as a login error
			if (code == AdminLoginResponse.AdminLoginError.OUT_OF_DATE) {
				return;
			}

			final String finalMessage = message;
			if (stackTrace) {
				DeliveryLog.admin().log(Level.WARNING, finalMessage, status.getException());
			} else {
				DeliveryLog.admin().log(Level.WARNING, finalMessage);
			}
			// The image is read on the job thread; only the widget call is posted to the UI
			// thread.
			final Image errorImage = getImages().get(LoginKeys.ERROR_IMAGE);
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					errors.show(errorImage, finalMessage, null, null, null);
				}
			});
		}
	}

	/**
	 * Both checks always run, with no short-circuit, so both decorations refresh on every call.
	 * Returns true only when neither check returns a message.
	 */
	private boolean validate() {
		String loginError = checkLoginError();
		updateLoginError(loginError);
		String passwordError = checkPasswordError();
		updatePasswordError(passwordError);

		return passwordError == null && loginError == null;
	}

	/**
	 * Whitespace-only input counts as empty: "   " trims to length 0 and yields the required
	 * message.
	 */
	private String checkLoginError() {
		String error = null;
		final String login = userNameText.getText().trim();
		if (login.length() == 0) {
			error = getConfiguration().get(LoginKeys.ERROR_USERNAME_REQUIRED);
		}
		return error;
	}

	/**
	 * The empty check comes first, then the configured minimum length. With a minimum of 8, "
	 * abc1234 " trims to "abc1234" (7 characters) and gets the too-short message.
	 */
	private String checkPasswordError() {
		String error = null;
		final String password = passwordText.getText().trim();
		if (password.length() == 0) {
			error = getConfiguration().get(LoginKeys.ERROR_PASSWORD_REQUIRED);
		} else if (password.length() < getConfiguration().get(LoginKeys.PASSWORD_MINIMUM_LENGTH).intValue()) {
			error = getConfiguration().get(LoginKeys.ERROR_PASSWORD_TOO_SHORT);
		}
		return error;
	}

	/**
	 * Updates the description text on every call, but fetches the standard error image from the
	 * registry only while the decoration has none.
	 */
	private void updateLoginError(final String error) {
		if (error != null) {
			userNameDecoration.setDescriptionText(error);
			if (userNameDecoration.getImage() == null) {
				FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
				FieldDecoration info = registry.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
				Image image = info.getImage();
				userNameDecoration.setImage(image);
			}
			userNameDecoration.show();
		} else {
			userNameDecoration.hide();
		}
	}

	/**
	 * Same pattern as updateLoginError, applied to the password field.
	 */
	private void updatePasswordError(String error) {
		if (error != null) {
			passwordDecoration.setDescriptionText(error);
			if (passwordDecoration.getImage() == null) {
				FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
				FieldDecoration info = registry.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
				Image image = info.getImage();
				passwordDecoration.setImage(image);
			}
			passwordDecoration.show();
		} else {
			passwordDecoration.hide();
		}
	}

	@Override
	public String getPageTitle() {
		return getConfiguration().get(LoginKeys.PAGE_TITLE);
	}

	@Override
	public String getPageMessage() {
		return getConfiguration().get(LoginKeys.PAGE_MESSAGE);
	}

	/**
	 * Acts only if the work panel is not already on top, so repeated posts neither restart the
	 * indicator nor force a layout. The null check covers the time before any panel has been
	 * shown.
	 */
	private class ShowWorkingCompositeRunnable implements Runnable {
		@Override
		public void run() {
			if (stackLayout.topControl == null || !stackLayout.topControl.equals(workComposite)) {
				stackLayout.topControl = workComposite;
				workingIndicator.setWorking(true);
				stackComposite.layout();
			}
		}
	}

	
	/**
	 * Switches to the empty panel by posting to the widget's display.
	 */
	public void setNoLongerWorking() {
		stackComposite.getDisplay().asyncExec(new ShowEmptyCompositeRunnable());
	}

	/**
	 * Same guard as the other panel runnables; stops the indicator when leaving the work panel.
	 */
	private class ShowEmptyCompositeRunnable implements Runnable {
		@Override
		public void run() {
			if (stackLayout.topControl == null || !stackLayout.topControl.equals(emptyComposite)) {
				stackLayout.topControl = emptyComposite;
				workingIndicator.setWorking(false);
				stackComposite.layout();
			}
		}
	}

	/**
	 * CONNECTED and OUT_OF_DATE first close any pending disconnected popup. Runnables posted to
	 * one display run in posting order, so the panel switch happens before the popup opens.
	 */
	public void clientStateChanged(StartupAndPingServerJob job) {
		clientState = job.getClientState();
		switch (clientState) {
		case CONNECTED:
			if (notifyDisconnectedRunnable != null) {
				notifyDisconnectedRunnable.hideDialog();
				notifyDisconnectedRunnable = null;
			}
			stackComposite.getDisplay().asyncExec(new ShowLoginCompositeRunnable());
			break;
		case OUT_OF_DATE:
			if (notifyDisconnectedRunnable != null) {
				notifyDisconnectedRunnable.hideDialog();
				notifyDisconnectedRunnable = null;
			}
			stackComposite.getDisplay().asyncExec(new ShowWorkingCompositeRunnable());
			final NotifyOutOfDateRunnable runnable = new NotifyOutOfDateRunnable(stackComposite);
			stackComposite.getDisplay().asyncExec(runnable);
			// Hands over the popup runnable; its waitForAccepdedUpdate blocks until the user
			// confirms in that popup.
			DownloadAndRunConsoleInstallerJob.scheduleIfNeeded(job.getInstallerMetadata(), runnable, getDashboard(), this);
			break;
		case DISCONNECTED:
			stackComposite.getDisplay().asyncExec(new ShowWorkingCompositeRunnable());
			notifyDisconnectedRunnable = new NotifyDisconnectedRunnable(stackComposite);
			stackComposite.getDisplay().asyncExec(notifyDisconnectedRunnable);
			break;
		default:
			stackComposite.getDisplay().asyncExec(new ShowWorkingCompositeRunnable());
		}
	}

	/**
	 * Same guard pattern; stops the indicator when the form is shown.
	 */
	public class ShowLoginCompositeRunnable implements Runnable {
		@Override
		public void run() {
			if (stackLayout.topControl == null || !stackLayout.topControl.equals(loginComposite)) {
				stackLayout.topControl = loginComposite;
				workingIndicator.setWorking(false);
				stackComposite.layout();
			}
		}
	}

	/**
	 * Does nothing for a null or already disposed control, so posting it twice is harmless.
	 */
	public static class DisposeRunnable implements Runnable {
		private final Control control;

		public DisposeRunnable(Control control) {
			this.control = control;
		}

		public void run() {
			if (control != null) {
				if (!control.isDisposed()) {
					control.dispose();
				}
			}
		}

	}

	/**
	 * hidden is volatile because hideDialog and run may execute on different threads. A hide that
	 * happens before the posted run executes makes run return without opening anything.
	 */
	public class NotifyDisconnectedRunnable implements Runnable {
		private final Control parentControl;
		private TransNotificationPopup dialog;
		private volatile boolean hidden = false;

		public NotifyDisconnectedRunnable(Control parentControl) {
			this.parentControl = parentControl;
		}

		/**
		 * Marks the runnable hidden first, then posts disposal of the dialog shell to its display.
		 * dialog is cleared only when the shell was not already disposed.
		 */
		public void hideDialog() {
			hidden = true;
			if (dialog != null) {
				if (!dialog.getShell().isDisposed()) {
					dialog.getShell().getDisplay().asyncExec(new DisposeRunnable(dialog.getShell()));
					dialog = null;
				}
			}
		}

		/**
		 * Offers a third button, "Bypass Proxy", only when a proxy is selected for the admin URL.
		 * The result is matched to label positions: 1 is "Use Proxy" and 2 is "Bypass Proxy"; any
		 * other result does nothing.
		 */
		public void run() {
			if (hidden) {
				return;
			}
			final TransDialogBrandingProvider provider = new TransDialogBrandingProvider(getDashboard());
			final String title = getConfiguration().get(LoginKeys.ERROR_SERVER_UNAVAILABLE_TITLE);
			final String serverUri = getConfiguration().get(AdminConsoleKeys.CONTROL_SERVER_URI);
			final String message = MessageFormat.format(getConfiguration().get(LoginKeys.ERROR_SERVER_UNAVAILABLE_MESSAGE), serverUri);
			final Shell shell = parentControl.getShell();
			final String[] labels;
			final String button1Label = "OK";
			final String button2Label = "Use Proxy";
			if (hasProxySettings()) {
				final String button3Label = "Bypass Proxy";
				labels = new String[] { button1Label, button2Label, button3Label };
			} else {
				labels = new String[] { button1Label, button2Label };
			}
			dialog = new TransNotificationPopup(provider, shell, title, message, 2, labels);
			final int result = dialog.open();
			if (result == 1) {
				// The user enters proxy details here; they are saved by a background job only if
				// the entered credentials pass isValid.
				final ConfigureProxyCredentials configureProxyCredentials = new ConfigureProxyCredentials(shell, dashboard);
				configureProxyCredentials.run();
				if (configureProxyCredentials.isValid()) {
					new SetProxySettingsJob("Save proxy settings", configureProxyCredentials).schedule();
				}
			} else if (result == 2) {
				new SetDirectProxyJob("Save proxy settings").schedule();
			}
		}

		/**
		 * Removes the five proxy keys from the properties returned by getProxyData. It then calls
		 * saveProxyData before notifyProxyChange, so the change is stored before it is announced.
		 */
		private final class SetDirectProxyJob extends Job {
			private SetDirectProxyJob(String name) {
				super(name);
			}

			protected IStatus run(IProgressMonitor monitor) {
				final Properties props = ConsoleStartupServices.getInstance().getProxyData();
				props.remove("proxy.server.url");
				props.remove("proxy.server.port");
				props.remove("proxy.server.user");
				props.remove("proxy.server.secret");
				props.remove("proxy.is.system");
				ConsoleStartupServices.getInstance().saveProxyData();
				ConsoleStartupServices.getInstance().notifyProxyChange();
				return Status.OK_STATUS;
			}
		}

		/**
		 * Writes the same five keys that SetDirectProxyJob removes; the system-proxy flag is
		 * stored as the text "true" or "false". Saves and announces in the same order as
		 * SetDirectProxyJob.
		 */
		private final class SetProxySettingsJob extends Job {
			private final ConfigureProxyCredentials configureProxyCredentials;

			private SetProxySettingsJob(String name, ConfigureProxyCredentials configureProxyCredentials) {
				super(name);
				this.configureProxyCredentials = configureProxyCredentials;
			}

			protected IStatus run(IProgressMonitor monitor) {
				final Properties props = ConsoleStartupServices.getInstance().getProxyData();
				props.setProperty("proxy.server.url", configureProxyCredentials.getProxyServer());
				props.setProperty("proxy.server.port", configureProxyCredentials.getProxyPort());
				props.setProperty("proxy.server.user", configureProxyCredentials.getProxyUser());
				props.setProperty("proxy.server.secret", configureProxyCredentials.getProxySecret());
				props.setProperty("proxy.is.system", Boolean.toString(configureProxyCredentials.isSystemProxy()));
				ConsoleStartupServices.getInstance().saveProxyData();
				ConsoleStartupServices.getInstance().notifyProxyChange();
				return Status.OK_STATUS;
			}
		}

	}

	/**
	 * run executes on the UI thread and opens a confirm popup. Choosing result 1, the close-link
	 * label, sets acceptedUpdate and wakes every thread waiting on this object.
	 */
	public class NotifyOutOfDateRunnable implements Runnable, IUpdateAcceptance {
		private final Control parentControl;
		private boolean acceptedUpdate = false;

		public NotifyOutOfDateRunnable(Control parentControl) {
			this.parentControl = parentControl;
		}

		public void run() {
			final TransDialogBrandingProvider provider = new TransDialogBrandingProvider(getDashboard());
			final String title = dashboard.getConfiguration().get(LoginKeys.EXPIRED_TITLE);
			final String message = dashboard.getConfiguration().get(LoginKeys.EXPIRED_MESSAGE);
			final String button1Label = dashboard.getConfiguration().get(LoginKeys.EXPIRED_CLOSE_LINK);
			final String[] labels = new String[] { "", button1Label };
			final int result = TransNotificationPopup.openConfirm(provider, parentControl.getShell(), title, message, labels);
			if (result == 1) {
				synchronized (this) {
					acceptedUpdate = true;
					notifyAll();
				}
			}
		}

		/**
		 * Waits in a loop under this object's monitor, so a wakeup before acceptance just waits
		 * again. It blocks until run sees result 1, so calling it on the UI thread would stop the
		 * posted run from ever executing.
		 */
		@Override
		public void waitForAccepdedUpdate() throws InterruptedException {
			synchronized (this) {
				while (!acceptedUpdate) {
					wait();
				}
			}
		}
	}

	/**
	 * Builds the admin web-service URL with an empty suffix and asks the active communication
	 * settings which proxy applies to it. A URI parse failure is logged at INFO and reported as no
	 * proxy.
	 */
	public boolean hasProxySettings() {
		final String deliveryUrlTo = DeliveryURLService.getInstance().getURLTo(WSType.WSADMIN, "");
		IProxyData proxyForLocation = null;
		try {
			proxyForLocation = CommunicationsServices.getActiveSettings().selectProxy(URIUtil.fromString(deliveryUrlTo));
		} catch (URISyntaxException ex) {
			DeliveryLog.admin().log(Level.INFO, "Could not parse " + deliveryUrlTo, ex);
		}
		if (proxyForLocation != null) {
			return true;
		}
		return false;
	}

	/**
	 * Revalidates on every text change, so the decorations update live and the login button
	 * follows validity.
	 */
	private class AcceptModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			boolean passed = validate();
			loginButton.setEnabled(passed);
		}
	}

}

/*
 * Builds and runs an installer wizard page where the user picks the folder for the admin tool, and
 * keeps that path in the location field. createBodyContents first fills location with a
 * suggestion, then builds the text field, the browse button and two decorations. Every edit
 * updates location. isComplete and goForward both go through validate to validateLocation, which
 * checks the path, shows the error and warning decorations and returns an error text. goForward
 * then writes the path into IDeliveryAdminToolContext. Validation needs the decorations, so
 * createBodyContents must run before any validate call.
 */
package com.privavik.pulse.installer.admintool.delivery.modules;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.admintool.delivery.processors.DeliveryAdminToolKeys;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionForProfileKeys;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;

public class DeliveryChooseAdminToolDirPage extends TitledContentPage {

	/**
	 * Name of a system property; when it is set, its value is added in parentheses to the
	 * suggested default folder name.
	 */
	private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";
	private final TextKey message, directoryLabel;
	private ControlDecoration decoratorError, decoratorWarning;
	/**
	 * Trimmed text of the directory field, without the ".app" suffix that Mac paths get when they
	 * are checked or stored.
	 */
	private String location;
	private TextKey browseMessage;
	private TransText directoryText;
	/**
	 * Caches canCreate results for each directory. Entries are only ever added, so a folder once
	 * judged impossible to create stays invalid for the life of the page.
	 */
	private Map<File, Boolean> checked = new HashMap<File, Boolean>();

	public DeliveryChooseAdminToolDirPage() {
		super(DirectorySelectionKeys.TITLE);
		this.message = DirectorySelectionKeys.MESSAGE;
		directoryLabel = DirectorySelectionKeys.DIRECTORY;
		browseMessage = DirectorySelectionKeys.BROWSE_MESSAGE;
	}

	protected void createBodyContents(Composite parent) {
		// Must run before the text field is built, because the field is filled from location.
		initializeLocation();
		Composite composite = new TransComposite(
				"body",
				(ITransBrandingProvider) getContextProvider().getContext(
						IShellBrandingContext.class), parent); //$NON-NLS-1$
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		TransLabel messageLabel = getToolkit().createLocalizedMessageLabel(
				composite, message);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false,
				2, 1));
		getToolkit().adjustForFullWidth(messageLabel);
		TransLabel directoryLbl = getToolkit().createLocalizedMessageLabel(
				composite, directoryLabel);
		directoryLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false));
		directoryText = new TransText("directory", getToolkit().getBranding(),
				composite, SWT.NONE); //$NON-NLS-1$
		getToolkit().adaptFont(directoryText);
		directoryText.setText(location);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 100;
		data.horizontalIndent = 6;
		directoryText.setLayoutData(data);
		directoryText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// Trimming keeps stray spaces out of validation, so " " counts as an empty path.
				location = directoryText.getText().trim();
				getContainer().updateButtons();
			}
		});
		// The error mark sits top-left and the warning mark bottom-left, so both can show at once.
		decoratorError = new ControlDecoration(directoryText, SWT.TOP
				| SWT.LEFT);
		decoratorWarning = new ControlDecoration(directoryText, SWT.BOTTOM
				| SWT.LEFT);
		Button button = new Button(composite, SWT.NONE);
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2,
				1));
		button.setText(getContextProvider().getContext(
				IConfigurationContext.class).get(DirectorySelectionKeys.BROWSE));
		getToolkit().adaptFont(button);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getContainer()
						.getShell());
				dialog.setMessage(getContextProvider().getContext(
						IConfigurationContext.class).get(browseMessage));
				// The dialog opens at the path the user already typed, if there is one.
				String oldLocation = directoryText.getText().trim();
				if (oldLocation.length() > 0) {
					dialog.setFilterPath(oldLocation);
				}
				// A null result means the dialog was cancelled, and the field is left as it was.
				String res = dialog.open();
				if (res != null) {
					updateLocationAfterBrowse(res);
					directoryText.setText(location);
					getContainer().updateButtons();
				}
			}
		});
		initializeTraverseListener();
	}

	/**
	 * Subclasses can override this to change the chosen path before it is shown in the field.
	 */
	protected void updateLocationAfterBrowse(String result) {
		location = result;
	}

	private void initializeLocation() {
		File suggestedLocation = getSuggestedToolLocation();
		if (suggestedLocation == null) {
			location = ""; //$NON-NLS-1$
		} else {
			location = suggestedLocation.getAbsolutePath();
		}
	}

	/**
	 * The install folder already stored in the context wins. Otherwise the suggestion is the OS
	 * default base directory plus the configured folder name, with an optional user prefix. It
	 * returns null when the OS has no default.
	 */
	private File getSuggestedToolLocation() {
		String userPrefix = System.getProperty(USER_PREFIX);
		IDeliveryAdminToolContext context = getContextProvider().getContext(
				IDeliveryAdminToolContext.class);
		File installFolder = context.getInstallFolder();
		if (installFolder != null) {
			// mac support: strip the ".app" suffix
			if ("macosx".equals(Platform.getOS())) {
				String folderName = installFolder.getName();
				// The context stores the Mac form, so the last four characters are cut:
				// "/Applications/Tool.app" becomes "/Applications/Tool".
				folderName = folderName.substring(0, folderName.length()-4);
				return new File(installFolder.getParentFile(),
						folderName);
			}
			return installFolder;
		}
		IPath baseDirectory = getDefaultBaseDirectory();
		if (baseDirectory == null) {
			return null;
		}
		IPath toolDirectory = baseDirectory.append(
				getContextProvider().getContext(
						IConfigurationContext.class).get(DeliveryAdminToolKeys.ADMIN_TOOL_FOLDER_NAME));
		if (toolDirectory == null) {
			return null;
		}
		if (userPrefix != null) {
			// With the property set to "qa", ".../Tool" becomes ".../Tool (qa)".
			toolDirectory = new Path(toolDirectory.toString() + " ("
					+ userPrefix + ")");
		}
		return toolDirectory.toFile();
	}

	/**
	 * The reverse of the stripping in getSuggestedToolLocation: on Mac, "/Applications/Tool" is
	 * stored as "/Applications/Tool.app".
	 */
	private void setLocation(String result) {
		// store install folder
		// mac support
		if ("macosx".equals(Platform.getOS())) {
			result += ".app";
		}
		getContextProvider().getContext(
				IDeliveryAdminToolContext.class).setInstallFolder(new File(
				result));
	}

	protected void initializeTraverseListener() {
		directoryText.addTraverseListener(new GoForwardTraverseListener());
	}

	/**
	 * Only errors block; a warning alone still counts as valid.
	 */
	protected boolean validate() {
		String msg = validateLocation(
				getContextProvider().getContext(
						IConfigurationContext.class), decoratorError,
				decoratorWarning);
		if (msg == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The first matching check wins, so order sets which message appears; the harmful-character
	 * check runs whenever no error was found, after a warning too. dirFile is the ".app"
	 * form on Mac and installLocation is the typed path. Existence checks look at both.
	 */
	private String validateLocation(IConfigurationContext messages,
			ControlDecoration error, ControlDecoration warning) {
		// On Mac the folder that really gets created carries ".app", so existence and creatability
		// are checked on that name.
		String dirName = location;
		// mac
		if ("macosx".equals(Platform.getOS())) {
			dirName += ".app";
		}
		File dirFile = new File(dirName);
		File installLocation = new File(location);
		String msg = null;
		String warn = null;
		if (installLocation.getPath().length() == 0) {
			msg = messages.get(DirectorySelectionKeys.ERROR_LOCATION_MISSING);
		} else if ("win32".equals(Platform.getOS())
				&& installLocation.getPath().length() <= 3) {
			// On Windows, a path of at most three characters, such as "C:\" or "D:", is taken to
			// be a drive root.
			msg = messages.get(DirectorySelectionKeys.ERROR_LOCATION_ROOT);
		} else if ((installLocation.exists() && !installLocation.isDirectory())
				|| (dirFile.exists() && !dirFile.isDirectory())) {
			msg = messages
					.get(DirectorySelectionKeys.ERROR_LOCATION_IS_FILE);
		} else if (!installLocation.isAbsolute()) {
			msg = messages
					.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_ABSOLUTE);
		} else if (!dirFile.exists() && !canCreate(dirFile)) {
			// This runs only when the folder doesn't exist yet. canCreate really builds it and
			// removes it again, and caches the result.
			msg = messages
					.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);
		} else if (checked.containsKey(dirFile) && !checked.get(dirFile)) {
			// Catches a cached false result even when dirFile exists by now, for example after a
			// failed probe.
			msg = messages
					.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);
		} else if (PulseClientPaths.isKnownBadLocation(installLocation)) {
			msg = messages
					.get(DirectorySelectionKeys.ERROR_LOCATION_KNOWN_RESTRICTED);
		} else if (hasBadCharacters(installLocation.getPath())) {
			msg = messages
					.get(DirectorySelectionKeys.ERROR_LOCATION_INVALID_CHARACTERS);
		} else if (isNotSufficientlyNestedOnMac(installLocation)) {
			msg = messages
					.get(DirectorySelectionForProfileKeys.ERROR_LOCATION_NEEDS_ADDITIONAL_PARENT_ON_MAC);
		} else if (isRestrictedLocation(installLocation)) {
			// A configured flag decides whether a restricted location is an error or only a
			// warning.
			if (messages
					.get(DirectorySelectionForProfileKeys.RESTRICTED_LOCATION_FATAL_ERROR)) {
				msg = messages
						.get(DirectorySelectionForProfileKeys.ERROR_LOCATION_KNOWN_RESTRICTED);
			} else {
				warn = messages
						.get(DirectorySelectionForProfileKeys.WARNING_LOCATION_TYPICALLY_RESTRICTED);
			}
		} else if (isI18NLocation(installLocation)
				&& messages
						.get(DirectorySelectionForProfileKeys.I18N_LOCATION_FATAL_ERROR)) {
			msg = messages
					.get(DirectorySelectionForProfileKeys.ERROR_LOCATION_CONTAINS_I18N_CHARS);
		} else if (dirFile.exists() && dirFile.isDirectory()
				&& isNonEmptyDirectory(dirFile)) {
			// An existing folder that is not empty only warns; installing there is still allowed.
			warn = messages
					.get(DirectorySelectionKeys.WARNING_LOCATION_NOT_EMPTY);
		}
		if (msg == null) {
			// Scans the full absolute path, so harmful characters in parent folders count too. A
			// warning set above stays set, so error and warning can show together.
			char[] nameChars = installLocation.getAbsolutePath().toCharArray();
			for (char c : nameChars) {
				// check for explicitly harmful characters
				if (c == '#' || c == '!' || c == '?' || c == '"') {
					msg = messages
							.get(DirectorySelectionKeys.ERROR_LOCATION_CHARS_NOT_VALID);
				}
			}
		}
		if (msg != null) {
			error.setDescriptionText(msg);
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage();
			error.setImage(image);
			error.show();
		} else {
			error.hide();
		}
		if (warn != null) {
			warning.setDescriptionText(warn);
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_WARNING).getImage();
			warning.setImage(image);
			warning.show();
		} else {
			warning.hide();
		}
		// Only the error text is returned; warnings act only through the decoration.
		return msg;
	}

	/**
	 * True for any control character or any character above 0xFF. For example 'é' (0xE9) passes,
	 * but 'ł' (0x142) is flagged.
	 */
	protected boolean isI18NLocation(File installLocation) {
		if (installLocation == null) {
			return false;
		}
		String path = installLocation.getAbsolutePath();
		for (char c : path.toCharArray()) {
			if (Character.isISOControl(c)) {
				return true;
			}
			if (c >= 0x100) {
				return true;
			}
		}
		return false;
	}

	protected boolean isNonEmptyDirectory(File installLocation) {
		// File.list returns null when the path is not a readable directory, which here counts as
		// empty.
		if (installLocation.isDirectory() && installLocation.list() != null
				&& installLocation.list().length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Walks up to the nearest existing ancestor, which must be a directory, then makes each
	 * missing level on the way down. Each folder it makes is recorded in created. If /a exists,
	 * /a/b/c makes /a/b, then /a/b/c.
	 */
	private boolean canCreate(File dir, ArrayList<File> created) {
		if (dir == null) {
			return false;
		}
		if (dir.exists()) {
			return dir.isDirectory();
		}
		if (!canCreate(dir.getParentFile(), created)) {
			return false;
		}
		if (dir.mkdir()) {
			created.add(dir);
			return true;
		}
		return false;
	}

	/**
	 * Only '%' is treated as a bad character here.
	 */
	protected boolean hasBadCharacters(String path) {
		if (path.indexOf('%') >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tests by really creating the folders, caches the answer, and then deletes what it made in
	 * reverse order. The deepest folder goes first, so each parent is empty by the time it is
	 * deleted.
	 */
	protected boolean canCreate(File dir) {
		if (checked.containsKey(dir)) {
			return checked.get(dir);
		}
		ArrayList<File> created = new ArrayList<File>();
		try {
			boolean canCreate = canCreate(dir, created);
			checked.put(dir, canCreate);
			return canCreate;
		} finally {
			Collections.reverse(created);
			for (File file : created) {
				file.delete();
			}
		}
	}

	/**
	 * Going back is allowed on every step except the first in the sequence.
	 */
	public boolean canGoBack() {
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	public boolean isComplete() {
		return validate();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	public SequenceResult goForward() {
		// An invalid path gives null instead of a SequenceResult, and nothing is stored.
		if (!validate()) {
			return null;
		}
		// The context gets the path only after it passes validation, and on Mac it gets the ".app"
		// form.
		setLocation(location);
		return SequenceResult.createNext();
	}

	private class GoForwardTraverseListener implements TraverseListener {

		public void keyTraversed(TraverseEvent e) {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				// Pressing Enter doesn't move on at once; the move is queued on the display to run
				// after the current event is handled.
				e.widget.getDisplay().asyncExec(new GoForwardRunnable());
			}
		}
	}

	private class GoForwardRunnable implements Runnable {

		public void run() {
			// Validity is checked again, since the field may have changed before the queued run.
			if (isComplete()) {
				getContainer().goForward();
			}
		}
	}

	/**
	 * On Windows this uses LOCALAPPDATA on Vista and later, otherwise ProgramFiles, and returns
	 * null if that variable is unset. On Mac it tests whether /Applications is writable with a
	 * temporary file and uses ~/Applications when that throws. On Linux it uses a folder under the
	 * home directory; for any other OS it returns null.
	 */
	public static IPath getDefaultBaseDirectory() {
		String os = Platform.getOS();
		if (os.equals(Platform.OS_WIN32)) {
			String baseDirectory;
			if (OSServices.isWindowsVistaOrLater()) {
				baseDirectory = System.getenv("LOCALAPPDATA");
			} else {
				baseDirectory = System.getenv("ProgramFiles");
			}
			if (baseDirectory == null)
				return null;
			return new Path(baseDirectory).append("/Secure Delivery Center");
		} else if (os.equals(Platform.OS_MACOSX)) {
			File f = new File("/Applications/.test"
					+ System.currentTimeMillis());
			try {
				f.createNewFile();
				f.delete();
				return new Path("/Applications/Secure Delivery Center");
			} catch (IOException ex) {
				// no problem, just move to secondary path
				return new Path(OSServices.getUserHome().getAbsolutePath())
						.append("Applications/Secure Delivery Center");
			}
		} else if (os.equals(Platform.OS_LINUX)) {
			return new Path(OSServices.getUserHome().getAbsolutePath())
					.append("/secure-delivery-center");
		}
		// not supported operating system
		return null;
	}

	/**
	 * Mac only. This is true when the chosen folder sits directly inside /Applications or
	 * ~/Applications. "/Applications/Tool" is flagged, but "/Applications/Suite/Tool" is not.
	 */
	private boolean isNotSufficientlyNestedOnMac(File installLocation) {
		if (!Platform.OS_MACOSX.equals(Platform.getOS())) {
			return false;
		}
		// the checks are heuristics
		File parent = installLocation.getParentFile().getAbsoluteFile();
		if (parent.equals(new File("/Applications"))) {
			return true;
		}
		if (parent.equals(new File(new File(System.getProperty("user.home")),
				"Applications"))) {
			return true;
		}
		return false;
	}

	/**
	 * Asks PulseClientPaths first and checks the common directories only if that says no. An
	 * IOException leaves the result false.
	 */
	protected boolean isRestrictedLocation(File installLocation) {
		boolean restricted = false;
		try {
			restricted = PulseClientPaths
					.isRestrictedLocation(installLocation);
			if (!restricted) {
				restricted = isRestrictedWindowsLocation(installLocation);
			}
		} catch (IOException e) {
			// ignore any errors here
		}
		return restricted;
	}

	/**
	 * Matches the exact path only, so a subfolder of a common directory is not flagged.
	 */
	private boolean isRestrictedWindowsLocation(File installLocation) {
		boolean restricted = false;
		// check against the common directories
		for (File dir : PlatformServices.getInstance().getCommonDirectories()) {
			if (installLocation.equals(dir)) {
				restricted = true;
				break;
			}
		}
		return restricted;
	}
}

/*
 * Prepares and opens the explorer for one user and realm. perform takes a profile lock on the
 * launcher base directory that is held until the JVM shuts down. It then asks the model for the
 * user's realm data and fills an ExplorerData with the realm, the current member, the available
 * realms and an icon zip cache. It publishes that data through SessionServices, triggers the user
 * settings download, clears the blueprint and branding properties, and starts the explorer UI
 * bundle. getNextState returns null.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.ExplorerData;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserPropertiesServices;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.UserEmail;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallBinaryResponse;
import org.eclipse.maynstall.model.core.ExecuteResult;
import org.eclipse.maynstall.model.core.ModelContext;
import org.osgi.framework.Bundle;

/**
 * Load delegate for panel which displays list of available blueprints and
 * library of tools and components.
 *
 */
public class ExplorerLoadDelegate implements ILoadCatalogDelegate {

	private final LauncherUser user;
	private final int realmId;
	/**
	 * Handed to ExplorerData as the blueprint to preselect in the explorer.
	 */
	private ClientBlueprint selectBlueprint;

	public ExplorerLoadDelegate(LauncherUser user, int realmId, ClientBlueprint selectBlueprint) {
		this.user = user;
		this.realmId = realmId;
		this.selectBlueprint = selectBlueprint;
	}

	public State getNextState(LauncherFlow launcher) {
		// Always null, whatever flow is passed.
		return null;
	}

	public void perform(IProgressMonitor monitor) throws Exception {
		final File actualLauncherBaseDirectory = PulseClientPaths.getInstance().getActualLauncherBaseDirectory();
		if (actualLauncherBaseDirectory.exists()) {
			// The lock is released only by the shutdown hook, so it stays held for the life of the
			// JVM.
			final ProfileLock lock = ProfileLock.getProfileLock(actualLauncherBaseDirectory, 1);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					lock.release();
				}
			});
		} else {
			// A missing directory is only logged, and loading continues without a lock.
			Logger
					.getLogger(ExplorerLoadDelegate.class.getName())
					.log(
							Level.WARNING,
							"Unable to obtain profile lock for the Pulse Explorer; Explorer directory not found"); //$NON-NLS-1$
		}

		SubMonitor submon = SubMonitor.convert(monitor);
		// Of the 50 units, 5, 35, 6 and 2 are consumed below. The rest is then reset to 2 and 1 of
		// those is used.
		submon.beginTask("Preparing catalog definitions and images...", 50); //$NON-NLS-1$
		submon.worked(5);

		// Set before the model query and the property reads that follow.
		DelegatingPropertyService.getInstance().setScope(new SystemOverrideScope());
		ExplorerData explorerData = new ExplorerData();
		explorerData.setBlueprintToSelect(selectBlueprint);

		ModelContext context = ModelContext.createModelContext();
		explorerData.setModelContext(context);
		// The user id, realm id and a false flag are passed as strings to the
		// "populateExplorerForUser" call.
		ExecuteResult result = context.execute(Realm.class, "populateExplorerForUser", //$NON-NLS-1$
				new String[] { Integer.toString(user.getId()), Integer.toString(realmId), Boolean.toString(false) });

		submon.worked(35);

		Object[] objects = result.getDirectObjects();
		// Relies on the first direct object being the Realm and the second the RealmMember; a
		// different result shape fails here with a cast or index error.
		explorerData.setRealm((Realm) objects[0]);
		RealmMember currentUser = (RealmMember) objects[1];
		explorerData.setCurrentUser(currentUser);

		// Only the user's first email becomes the session username. A user with no emails leaves
		// the username unchanged.
		for (UserEmail email : currentUser.getUser().getEmails()) {
			SessionServices.setUsername(email.getId());
			break;
		}

		List<Realm> availableRealms = new ArrayList<Realm>();
		StringBuffer icons = new StringBuffer();
		// Realms are collected, and icon ids are joined by commas; for example, icons with ids 3
		// and 7 give "3,7".
		for (Object object : result.getAllObjects()) {
			if (object instanceof Realm)
				availableRealms.add((Realm) object);
			if (object instanceof RealmIcon) {
				if (icons.length() > 0)
					icons.append(',');
				icons.append(String.valueOf(((RealmIcon) object).getId()));
			}
		}
		// No icon request is sent when the result holds no icons.
		if (icons.length() > 0) {
			loadCacheOfIcons(icons, explorerData);
		}
		// The available realms stay unset when the result holds none.
		if (!availableRealms.isEmpty()) {
			explorerData.setAvailableRealms(availableRealms.toArray(new Realm[availableRealms.size()]));
		}

		submon.worked(6);

		SessionServices.setExplorerData(explorerData);

		//trigger download of user settings
		ClientUserPropertiesServices.getPropertiesForUser(currentUser.getUser().getId(), false);
		submon.worked(2);

		// clear the blueprint and branding product property values
		PulseClientProperties.clearProperty("com.privavik.pulse.client.blueprint.id");
		PulseClientProperties.clearProperty("com.privavik.pulse.client.branding.product");

		// start the UI bundle
		Platform.getBundle("com.privavik.pulse2.tools.explorer.ui").start(Bundle.START_TRANSIENT); //$NON-NLS-1$
		// Resets the remaining work to 2 units and consumes 1 of them.
		submon.setWorkRemaining(2);
		submon.worked(1);
	}

	/**
	 * Downloads the icons as one zip by sending a "getRealmIcons" request with the id list, then
	 * copies the response to a temp file. It opens that file as a ZipFile, gives it to the
	 * ExplorerData and registers it with the activator for cleanup. Any exception deletes the temp
	 * file and prints a message, so the explorer goes on without an icon cache.
	 */
	private void loadCacheOfIcons(final StringBuffer icons, ExplorerData ed) throws IOException {
		MaynstallActionRequest request = new MaynstallActionRequest() {
			public Class getResponseClass() {
				return MaynstallBinaryResponse.class;
			}
		};
		File tempFile = File.createTempFile("pulse-icons-", ".zip"); //$NON-NLS-1$//$NON-NLS-2$
		// The file has to outlive this method because the ZipFile keeps reading it, so it is
		// removed at JVM exit instead.
		tempFile.deleteOnExit();
		try {
			request.setAction("getRealmIcons"); //$NON-NLS-1$
			request.getRequestData().setAttribute("icons", icons.toString()); //$NON-NLS-1$
			MaynstallBinaryResponse response = (MaynstallBinaryResponse) MaynstallActionServices.getInstance()
					.getMaynstallClient().execute(request);
			InputStream in = response.getInputStream();
			try {
				OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
				try {
					byte[] buf = new byte[16384];
					int len;
					// read returns -1 only at end of stream, and a 0-byte read writes nothing and
					// loops again.
					while ((len = in.read(buf)) >= 0)
						out.write(buf, 0, len);
				} finally {
					out.close();
				}
				// Opened only after the output stream is closed, so the zip is read from a fully
				// written file.
				ZipFile zipFile = new ZipFile(tempFile);
				ed.setIconCache(zipFile);
				CommonExecActivator.addZipFileForCleanup(zipFile);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			tempFile.delete();
			System.err.println("Could not pre-cache icons for realm: " + e);
		}
	}

}

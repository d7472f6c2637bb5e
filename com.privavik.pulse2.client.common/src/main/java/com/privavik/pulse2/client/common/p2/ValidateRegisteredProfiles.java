package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.query.QueryUtil;

public class ValidateRegisteredProfiles {

	public static void scan(IProgressMonitor monitor) {
		IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
		IProfile[] profiles = profileRegistry.getProfiles();
		if (profiles == null)
			return;
		SubMonitor progress = SubMonitor.convert(monitor);
		try {
			// One unit per profile, split into two for the blueprint lookup and delete.
			progress.beginTask("Validating installed profiles", profiles.length);
			for (final IProfile profile : profiles) {
				SubMonitor subProgress = progress.newChild(1);
				subProgress.beginTask("Validating "+profile.getProperty(IProfile.PROP_NAME), 2);
				String pid = profile.getProperty("pulse.profile");
				// Only profiles marked pulse.profile=true are checked; others are skipped but
				// still use their progress unit.
				if (!"true".equals(pid))
					continue;
				
				String installPath = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);				
				File installFolder = new File(installPath);
				if (installFolder.exists()) {
					File eclipse = new File(installFolder, "configuration/config.ini");
					if (eclipse.exists()) { //still there, everything is ok
						continue;
					} else {
						//some root files may still be left due to extraction
						File files[] = installFolder.listFiles();
						//in fact, some extraction attempts may leave it with only empty features/ plugins
						boolean onlyFeatures = !profile.query(QueryUtil.createIUQuery("org.eclipse.core.runtime"), new NullProgressMonitor()).isEmpty();
						// The install counts as deleted when config.ini is gone and either the
						// profile still lists org.eclipse.core.runtime or the folder is empty or
						// unlistable; any other leftover content keeps the profile.
						if (onlyFeatures || files==null || files.length==0) {
							//consider the installation deleted
						} else {
							//other content remains in the install directory, leave the profile alone
							continue;
						}
					}
				}
				
				String bid = profile.getProperty("pulse.blueprintid");
				if (bid == null) {
					// Profiles without a blueprint id are removed only if their id starts with
					// "temp-"; others are logged and kept.
					if (profile.getProfileId().startsWith("temp-")) {
						Logger.getLogger(ValidateRegisteredProfiles.class
								.getName()).log(Level.INFO, "Detected stale temp profile ["+profile.getProfileId()+"]");
						profileRegistry.removeProfile(profile.getProfileId());
					} else {
						Logger.getLogger(ValidateRegisteredProfiles.class
								.getName()).log(Level.INFO, "Detected profile with no blueprint ["+profile.getProfileId()+"]");
					}
					continue;
				}
				ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(bid, ClientBlueprintFreshness.CLIENTONLY, subProgress.newChild(1));
				
				if (blueprint == null) {
					ShortcutServices.getDefault().deleteShortcuts(bid);
				} else {
					//a local blueprint remains: delete it and reset its registry entry
					blueprint.logToAudit("Deleted blueprint deleted by user", new Object[0]);
					blueprint.delete(false, subProgress.newChild(1));
					// delete also resets the registry entry; a failed save is only logged, and the profile is still removed below
				}
				Logger.getLogger(ValidateRegisteredProfiles.class
						.getName()).log(Level.INFO, "Detected profile deleted by user ["+profile.getProperty(IProfile.PROP_NAME)+"]");
				// Reached only when the install folder is missing or judged deleted, and a
				// blueprint id is set.
				profileRegistry.removeProfile(profile.getProfileId());
			}
		} catch (Throwable ex) {
			Logger.getLogger(ValidateRegisteredProfiles.class
					.getName()).log(Level.SEVERE, "Unexpected error while validating profiles", ex);
			
		} finally {
			progress.done();
		}
	}
}

/*
 * Profile shortcuts helper that finds the launcher from installed IU metadata instead of fixed
 * names. getExecutableFilename walks every IU in the profile and reads the launcher name from each
 * "configure" touchpoint instruction. It keeps the first name found and maps it to an OS-specific
 * path. getLauncherFile joins that path to the profile's install folder, using the OS of the
 * package architecture context.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.processor.offline.delivery.DeliveryPackageProfileShortcuts;
import com.privavik.pulse.installer.processor.offline.delivery.jetbrains.internal.Activator;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.query.MatchQuery;

public class JetBrainsDeliveryPackageProfileShortcuts extends DeliveryPackageProfileShortcuts
{
	/**
	 * Kept so getLauncherFile can read the target OS; the same context is also passed to the base
	 * class.
	 */
	private IDeliveryPackageVersionArchitectureContext architecturesContext;

	public JetBrainsDeliveryPackageProfileShortcuts(IProfile profile, IInstallerDataSourceContext dataSource, IDeliveryPackageMetaContext deliveryPackageMetaContext, IDeliveryPackageVersionArchitectureContext architecturesContext)
	{
		super(profile, dataSource, deliveryPackageMetaContext, architecturesContext);
		this.architecturesContext = architecturesContext;
	}

	@Override
	protected File getLauncherFile(IProfile profile) throws CoreException
	{
		IDeliveryPackageVersionArchitectureContext version = architecturesContext;
        // The OS comes from the package architecture, not the running platform, so the launcher
        // path matches the package's target system.
        String executableFilename = getExecutableFilename(profile, version.getArchitecture().getOs(), new NullProgressMonitor());
		String installDir = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		return new File(installDir, executableFilename);
	}

	
	/**
	 * Calculate the name of the executable for the installed profile from the
	 * launcher name declared in the "configure" touchpoint instructions of its IUs.
	 * 
	 * @throws CoreException if the OS is not recognized
	 */
	public static String getExecutableFilename(IProfile profile, String os, IProgressMonitor monitor) throws CoreException
	{
		// A one-element array lets the anonymous query record a value, because it can only capture
		// effectively final locals.
		final String[] name = new String[1];
		profile.query(new MatchQuery<IInstallableUnit>() {
			@Override
			public boolean isMatch(IInstallableUnit candidate) {
	            Collection<ITouchpointData> data = candidate.getTouchpointData();
	            for (ITouchpointData next : data) {
	            	Map<String,ITouchpointInstruction> instructions = next.getInstructions();
	            	ITouchpointInstruction configure = instructions.get("configure");
	            	if (configure != null) {
	            		String body = configure.getBody();
	            		if (body != null && body.trim().length() != 0) {
	            			String other = readLauncherName(body);
	            			if (other != null && other.length() != 0) {
	            				// The first non-empty name wins; a later differing name is only
	            				// logged, so which IU decides depends on the order in which the
	            				// query visits them.
	            				if (name[0] == null) {
	            					name[0] = other;
	            				} else if (!name[0].equals(other)) {
	            					Logger.getLogger(getClass().getName()).warning("Multiple IUs declared the launcher name.  Using " + name[0] + " but another option is " + other);
	            				}
	            			}
	            		}
	            	}
	            }
				// Always false: the query is used only to visit each IU, and its result is
				// discarded.
				return false;
			}
		}, monitor);
		
		String result = name[0];
		if (result == null) {
			// With no declared name, the default eclipse is used.
			result = "eclipse";
		}
		// On win32, idea becomes idea.exe and idea.exe stays as it is. On linux the name is used
		// unchanged. On macosx only the default eclipse is rewritten to
		// Eclipse.app/Contents/MacOS/eclipse, and any other name is returned unchanged.
		if (Platform.OS_WIN32.equals(os)) {
			return result.endsWith(".exe") ? result : (result + ".exe");
		} else if (Platform.OS_LINUX.equals(os)) {
			return result;
		} else if (Platform.OS_MACOSX.equals(os)) {
			return "eclipse".equals(result) ? "Eclipse.app/Contents/MacOS/eclipse" : result;
		}
		throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unrecognized OS for launching software: " + os));		
	}

}

package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.PulseDefaultPhaseSet;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationEvent;
import com.privavik.pulse2.model.BlueprintUsageLog;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

public class P2Bridge {

	private boolean fullValidate = false;
	private static EnvironmentInfo info;

	private class IniContents {
		List<String> vmArgs = new ArrayList<String>();
		boolean hasVm = false;

		public IniContents() {}
	}

	/**
	 * Resolves the on-disk location of the highest installed version of an IU in the profile's
	 * range. Throws CoreException when no IU matches or no jar or directory exists in either
	 * cache.
	 */
	private File locateIU(String iuName, VersionRange iuVersionRange,
			IProfile profile) throws CoreException {
		IQueryResult result = profile.query(
				QueryUtil.createIUQuery(iuName, iuVersionRange),
				new NullProgressMonitor()
		);
		List iuList = new ArrayList( result.toSet() );
		
		if( iuList.isEmpty() ) {
			throw new CoreException( 
						CommonExecActivator.createErrorStatus("Could not locate required startup bundle " + iuName) 
					);
		}
		// Find the maximum version
		Collections.sort( iuList, new Comparator<IInstallableUnit>() {
			public int compare(IInstallableUnit iu1, IInstallableUnit iu2) {
				// Sorts in descending version order, so index 0 holds the highest installed
				// version of the unit.
				return -1 * iu1.getVersion().compareTo( iu2.getVersion() );
			}
		} );
		
		IInstallableUnit iu = (IInstallableUnit) iuList.get( 0 );
		// For id "org.eclipse.osgi" and version "3.5.0" this gives
		// "plugins/org.eclipse.osgi_3.5.0". Each cache is tried first as a ".jar" file and then as
		// an unpacked directory of that name.
		String bundleDirName = "plugins/" + iu.getId() + "_" + iu.getVersion();

		File sharedCacheLocation = null;
		File bundleLocation = null;

		// First try the shared location
		String sharedLocationName = (String) profile.getProperty("org.eclipse.equinox.p2.cache.shared");
		if( sharedLocationName != null ) {
			sharedCacheLocation = new File( sharedLocationName );
			if( sharedCacheLocation.exists() ) {

				bundleLocation = new File( sharedCacheLocation, bundleDirName + ".jar" );
				if( !bundleLocation.exists() ) {
					bundleLocation = new File( sharedCacheLocation, bundleDirName );
				}
			}
		}

		// Try the alternate cache location
		final File cacheLocation = new File( (String) profile.getProperty("org.eclipse.equinox.p2.cache") );
		// A hit in the shared cache wins. The profile's own cache is consulted only when the
		// shared property is absent, the shared directory is missing, or neither form exists
		// there.
		if( bundleLocation == null || !bundleLocation.exists() ) {
			bundleLocation = new File( cacheLocation, bundleDirName + ".jar" );
			if( !bundleLocation.exists() ) {
				bundleLocation = new File( cacheLocation, bundleDirName );
			}
		}

		if( bundleLocation != null && bundleLocation.exists() ) {
			return bundleLocation;
		}

		throw new CoreException( 
				CommonExecActivator.createErrorStatus("Could not locate required startup bundle " + iuName)
				);
	}


	private String getURL(File file) throws CoreException {
		try {
			return file.toURL().toExternalForm();
		}
		catch( MalformedURLException mue ) {
			throw new CoreException( 
					CommonExecActivator.createErrorStatus("Could not determine url for " + file, mue) 
					);
		}
	}

	
	private boolean isEclipse33( IProfile profile ) {
		IQueryResult result = profile.query( QueryUtil.createIUQuery( "org.eclipse.osgi" ), new NullProgressMonitor() );
		for( Iterator it = result.toSet().iterator(); it.hasNext(); ) {
			IInstallableUnit iu = (IInstallableUnit) it.next();
			// True when any installed org.eclipse.osgi has major 3 and minor below 4. For example
			// 3.3.2 matches, while 3.4.0 and 4.2 do not.
			if( ((Integer) iu.getVersion().getSegment( 0 )).intValue() == 3 &&
			    ((Integer) iu.getVersion().getSegment( 1 )).intValue() < 4 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any installed unit with this id is strictly lower than v. False when the bundle is
	 * not installed at all.
	 */
	public static boolean isBundleLessThan( IProfile profile, String bundleId, Version v ) {
		IQueryResult result =
			profile.query( QueryUtil.createIUQuery( bundleId ),
			        new NullProgressMonitor() );

		for( Iterator iter = result.toSet().iterator(); iter.hasNext(); ) {
			IInstallableUnit iu = (IInstallableUnit) iter.next();
			if( iu.getVersion().compareTo( v ) < 0 ) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Requires the blueprint to have branding and not be installed yet; either violation throws
	 * IllegalStateException before the registry is touched.
	 */
	private IProfile createProfile(LauncherUser user, ClientBlueprint blueprint,
			File installLocation, File cacheLocation, String installerId,
			PropertyScope propertyScope) throws ProvisionException {

		ClientBlueprintBranding branding = blueprint.getBranding();
		if( branding == null ) {
			throw new IllegalStateException(MessageFormat.format("Unable to find branding for blueprint {0}", blueprint.getPrimaryID()));
		}
		if( blueprint.isInstalled() ) {
			throw new IllegalStateException(MessageFormat.format("Profile for blueprint {0} already exists.", branding.getTitle()));
		}

		Map props = new HashMap();
		props.put( IProfile.PROP_INSTALL_FOLDER, installLocation.getAbsolutePath() );
		props.put( IProfile.PROP_ENVIRONMENTS, getDefaultEnvironments( blueprint) );
		props.put( IProfile.PROP_NL, getDefaultNL() );
		props.put( IProfile.PROP_INSTALL_FEATURES, "true" );
		props.put( IProfile.PROP_CACHE, cacheLocation.getAbsolutePath() );
		File p2CacheLocation = PulseClientPaths.getInstance().getSharedCacheDirectory();
		if( p2CacheLocation != null ) {
			props.put( IProfile.PROP_SHARED_CACHE, p2CacheLocation.getAbsolutePath() );
		}
		props.put( IProfile.PROP_NAME, branding.getTitle() );
		props.put( IProfile.PROP_ROAMING, "false" );
		props.put( IProfile.PROP_DESCRIPTION, branding.getDescription() );
		props.put( "pulse.profile", "true" );
		props.put( "pulse.userid", String.valueOf( user.getId() ) );
		props.put( "pulse.blueprintid", blueprint.getPrimaryID() );
		props.put( "pulse.initialversion", blueprint.getOmniVersion().toString() );
		props.put( "pulse.version", blueprint.getOmniVersion().toString() );
		props.put( "pulse.productname", branding.getInstallDirectoryName() );
		// A null or empty installer id leaves the branding property unset.
		if( installerId != null && installerId.length() > 0 ) {
			props.put( "com.privavik.pulse.client.branding.product", installerId );
		}
		if( (Object) propertyScope instanceof InstallerScope ) {
			props.put( "com.privavik.pulse.installer.branded.installer.id", ((InstallerScope) (Object) propertyScope).getBrandedInstallerId() );
		}
		IProfileRegistry registry = (IProfileRegistry)P2Provider.service(IProfileRegistry.class);
		String defaultProfileID = getDefaultProfileID( user, blueprint );
		String uniqueID = defaultProfileID;
		IProfile profile = registry.getProfile( uniqueID );
		// check if the profile id already in use and generate alternate id
		int id2 = 0;
		// Probes "id", "id-1", "id-2" and so on, and takes the first id the registry does not
		// already hold, so an existing profile is never overwritten.
		while (profile != null) {
		    id2++;
		    uniqueID = defaultProfileID + "-" + id2;
		    profile = registry.getProfile( uniqueID );
		}
		return registry.addProfile( uniqueID, props );
	}

	/**
	 * Obtain the URI for p2 data
	 */
	private URI getP2DataArea(IProfile profile) {
		IAgentLocation agentLocation = (IAgentLocation)P2Provider.getAgent().getService( IAgentLocation.SERVICE_NAME );
		return agentLocation.getRootLocation();
	}

	private static void registerRequiredURLs(IClientBlueprintMeta blueprint, IProgressMonitor monitor) throws CoreException {
		SortedSet result = blueprint.getMergedRequirements(true);
		ClientCatalog cat = ClientCatalogServices.getCatalogForBlueprint( blueprint );
		URI[] metadataRepositories = getMetadataRepositories( result, cat );
		URI[] artifactRepositories = getArtifactRepositories( result, cat );

		IArtifactRepositoryManager arm = (IArtifactRepositoryManager) P2Provider.service( IArtifactRepositoryManager.class );
		for( URI repository : artifactRepositories ) {
			// Repositories already known to the manager are skipped, so repeated calls do not add
			// duplicates.
			if( !arm.contains( repository ) ) {
				arm.addRepository( repository );
			}
		}
		
		IMetadataRepositoryManager mrm = (IMetadataRepositoryManager) P2Provider.service( IMetadataRepositoryManager.class );
		for( URI repository : metadataRepositories ) {
			if( !mrm.contains( repository ) ) {
				mrm.addRepository( repository );
			}
		}
	}
	
	public static ProvisioningContext getProvisioningContext(LauncherUser user, IClientBlueprintMeta blueprint, IProgressMonitor monitor) throws CoreException {
		SortedSet result = blueprint.getMergedRequirements(true);
		ClientCatalog cat = ClientCatalogServices.getCatalogForBlueprint( blueprint );

		ProvisioningContext context = new ProvisioningContext( P2Provider.getAgent() );
		
		URI[] metadataRepositories = getMetadataRepositories( result, cat );
		context.setMetadataRepositories( metadataRepositories );
		// Registers the blueprint's repositories with the shared managers. The context alone only
		// restricts which repositories are consulted.
		registerRequiredURLs(blueprint, monitor);
		URI[] artifactRepositories = getArtifactRepositories( result, cat );
		context.setArtifactRepositories( artifactRepositories );
		
		// The environment info is static, so it is fetched once and shared by all instances.
		if( info == null ) {
			getEnvironmentInfo();
		}
		return context;
	}

	private BufferedReader openWithCorrectEncoding(File file)
			throws FileNotFoundException, IOException,
			UnsupportedEncodingException {
		BufferedInputStream input = new BufferedInputStream( new FileInputStream( file ) );
		String encoding = null;
		// The mark allows the reset below, so the marker line stays in the stream the reader
		// returns. Both markers are exactly 5 bytes.
		input.mark( 100 );
		byte marker[] = new byte[5];
		int read = input.read( marker );
		input.reset();
		// an empty file has no encoding marker
		if( read < 0 ) {
			read = 0;
		}
		// A short read of fewer than 5 bytes matches neither marker and falls through to the
		// platform default.
		if( "#ansi".equals( new String( marker, 0, read, "ISO-8859-1" ) ) ) {
			encoding = "ISO-8859-1";
		} else if( "#utf8".equals( new String( marker, 0, read, "UTF-8" ) ) ) {
			encoding = "UTF-8";
		}
		BufferedReader reader;
		if( encoding == null ) {
			// With no marker, the platform default charset decodes the file.
			reader = new BufferedReader( new InputStreamReader( input ) );
		} else {
			reader = new BufferedReader(new InputStreamReader( input, encoding ));
		}
		return reader;
	}

	private IniContents readVMArgs(File eclipseIniFile) {
		IniContents contents = new IniContents();
		try {
			if (eclipseIniFile.exists()) {
				BufferedReader reader = openWithCorrectEncoding(eclipseIniFile);
				try {
					String s;
					boolean inVMArgs = false;
					while ((s = reader.readLine()) != null) {
						// read lines from eclipse.ini file
						s = s.trim();
						// Every trimmed line after -vmargs is kept in order, blank lines included
						// as empty strings. A -vm only counts when it appears before -vmargs.
						if (inVMArgs) {
							contents.vmArgs.add(s);
						} else {
							if ("-vm".equals(s)) {
								contents.hasVm = true;
							}
							if (s.equals("-vmargs")) {
								inVMArgs = true;
							}
						}
					}
				} finally {
					reader.close();
				}
			}
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(
					Level.WARNING,
					"Could not read " + eclipseIniFile.getAbsolutePath()
							+ " or determine its proper encoding in order to put VM args on the command line", e);
		}
		return contents;
	}

	public IStatus launch(LauncherProvisioningPlan plan,
			ILaunchProgressMonitor iMonitor,
			boolean isClean,
			ProvisioningCustomizationEvent customizationEvent) {

		// The bypass returns before the monitor is converted, so no progress is reported.
		if( customizationEvent != null && customizationEvent.isBypassLaunchRequested() )
			return Status.OK_STATUS; // the customizer asked to bypass the launch

		SubMonitor monitor = SubMonitor.convert( iMonitor );
		// Two of the three units go to the executable-name lookup and the JRE search.
		monitor.beginTask( "Launching", 3 );
		try {
			String eclipseExecutable = getExecutableName( plan,monitor.newChild( 1 ) );
			File eclipseExecutableDir = plan.getInstallDir();
			File eclipseExecutablePathname = new File( eclipseExecutableDir, eclipseExecutable );

			// The status lists the directory's entries so a missing executable can be diagnosed
			// from the message alone.
			if ( !eclipseExecutablePathname.exists() ) {
			    String details = getFilesForDirectory( eclipseExecutablePathname.getParentFile() );
			    return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "The Eclipse executable [" + eclipseExecutablePathname.getName() + "] can not be found: " + details );
			}

			List args = new ArrayList();
			args.add( eclipseExecutablePathname.getAbsolutePath() );
			
			if( isClean ) {
				args.add( "-clean" );
			}

			if ((customizationEvent != null) && (customizationEvent.getCommandLineArguments() != null)) {
				for (String arg : (List<String>) (List) customizationEvent.getCommandLineArguments()) {
					args.add( arg );
				}
			}

			// see if the launcher's .ini file has a pre-configured VM and VM args
			String eclipseIniFileName = (String) args.get( 0 );
			// Derives the ini next to the executable. "/opt/eclipse/eclipse.exe" becomes
			// "/opt/eclipse/eclipse.ini", and "eclipse" becomes "eclipse.ini". The ".exe" check is
			// case-sensitive.
			if (eclipseIniFileName.endsWith(".exe")) {
				eclipseIniFileName = eclipseIniFileName.substring(0, eclipseIniFileName.length() - 4);
			} 
			eclipseIniFileName += ".ini";
			File eclipseIniFile = new File(eclipseIniFileName);
			IniContents ini;
			if (eclipseIniFile.exists()) {
				ini = readVMArgs(eclipseIniFile);
			} else {
				ini = new IniContents();
			}

			String requiredArch = getArch(plan.getBlueprint().getProfile());
			// True whenever the running OS architecture differs from the profile's osgi.arch, not
			// only for 32-bit targets.
			boolean launch32b = ! Platform.getOSArch().equals( requiredArch );
			// check if we can launch it or an architecture change is needed
			if ((launch32b) && (!ini.hasVm)) {
	
				// use the most recent system JRE that matches the required architecture
				SortedSet availableSystemJREs = PlatformServices.getInstance().getAvailableSystemJREs(monitor.newChild(1));
				if (availableSystemJREs != null) {
					
					// filter by architecture
					SortedSet copy = new TreeSet( availableSystemJREs );
					JREDescription.JREArchitecture lookingFor = JREDescription.JREArchitecture.fromOSGiString( requiredArch );
					for (Iterator it = copy.iterator(); it.hasNext();) {
						JREDescription description = (JREDescription) it.next();
			
						JREDescription.JREArchitecture architecture = description.getArchitecture();
						if (architecture != lookingFor) {
							it.remove();
						}
					}
					
					// When no JRE of the required architecture exists, no -vm is added and the
					// launch proceeds anyway.
					if( !copy.isEmpty() ) {
						// Takes the greatest element by the set's ordering.
						JREDescription lastJRE = (JREDescription) copy.last();
			
						args.add("-vm");
						args.add(lastJRE.getJavaNative().getAbsolutePath());
					}
				}
			}

			// this is the value format
			String nameValueFormatString = "-D" + "{0}" + "={1}"; 
			
			// pass-thru-key-value pairs that is needed to be forwarded to the new
			// process
			boolean isVMArgs = false;
			String keyValuePairsExportKey = "com.privavik.pulse.client.pass.thru.service.id";
			String keyValuePairsProvider = System.getProperty( keyValuePairsExportKey );
			if (keyValuePairsProvider != null && (keyValuePairsProvider = keyValuePairsProvider.trim()).length() > 0) {
				if (!isVMArgs) {
					// Everything after -vmargs goes to the JVM. All program arguments above must
					// already be in the list, and -vmargs is added at most once.
					args.add( "-vmargs" );
					isVMArgs = true;
				}
				// format name-value pair	
				keyValuePairsExportKey = MessageFormat.format( nameValueFormatString, 
						keyValuePairsExportKey, keyValuePairsProvider );
				args.add( keyValuePairsExportKey );
			}

			// this property lists the names of the system properties of the current
			// instance that are exported into the new launched instance
			keyValuePairsExportKey = "com.privavik.pulse.client.pass.thru.system.properties";
			String exportedKeys = System.getProperty( keyValuePairsExportKey );
			if (exportedKeys != null && (exportedKeys = exportedKeys.trim()).length() > 0) {
			    if (!isVMArgs) {
					args.add( "-vmargs" );
					isVMArgs = true;
				}
			    // format name-value pair	
				keyValuePairsExportKey = MessageFormat.format( nameValueFormatString, 
						keyValuePairsExportKey, exportedKeys );
				args.add( keyValuePairsExportKey );

			    // The list is comma-separated, for example "user.home, foo" gives "user.home" and
			    // "foo". Unset or blank properties are skipped, while the list itself is still
			    // forwarded.
			    String[] exportedKeyNames = exportedKeys.split( "\\," );
			    for (String name : exportedKeyNames) {
			    	name = name.trim();
			    	String value = System.getProperty( name );
			    	if (value != null && (value = value.trim()).length() > 0) {
			    		// format name-value pair	
			    		String nameAndValue = MessageFormat.format( nameValueFormatString, 
			    				name, value );
			    		args.add( nameAndValue  );			    		
			    	}
			    }
			}

			if( customizationEvent != null && customizationEvent.getVMArguments() != null && !customizationEvent.getVMArguments().isEmpty() ) {
				if (!isVMArgs) {
					args.add( "-vmargs" );
					isVMArgs = true;
				}
				for( String add : (List<String>) (List) customizationEvent.getVMArguments() ) {
					args.add( add );
				}
			}

			// A -vmargs on the command line replaces the ini's VM arguments, so the ini's own ones
			// are re-appended after the added ones. Without any added -vmargs, the ini applies by
			// itself.
			if( isVMArgs ) {
				args.addAll( ini.vmArgs );
			}

			PlatformServices.getInstance().exec( plan.getInstallDir(), args );
			return Status.OK_STATUS;
		} catch (IOException ioe) {
			return new Status( IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Error launching Eclipse", ioe );
		} finally {
			// Runs on every path once the monitor has been converted, including the error returns.
			monitor.done();
		}
	}

	private String getArch(IProfile profile) {
		String properties = profile.getProperty( IProfile.PROP_ENVIRONMENTS );
		Map bindings = new HashMap();
		// Entries look like "osgi.os=win32,osgi.ws=win32,osgi.arch=x86", which yields "x86". Every
		// entry must contain '=', otherwise substring throws.
		for (String binding : properties.split( "," )) {
			int ix = binding.indexOf( '=' );
			bindings.put( binding.substring( 0, ix ), binding.substring( ix + 1 ) );
		}
		return (String) bindings.get( "osgi.arch" );
	}

	private String getExecutableName( LauncherProvisioningPlan plan, IProgressMonitor monitor) {
		IProfile profile = plan.getBlueprint().getProfile();
		return P2LauncherServices.getDefault().getExecutableFilename( profile, monitor );
	}
	
	/**
	 * Builds a diagnostic listing of a directory. Files show their size in bytes and directories
	 * show "(dir)".
	 */
	private String getFilesForDirectory( File dir ) {
    	StringBuffer result = new StringBuffer( dir.getAbsolutePath() );
    	if ( !dir.exists() ) {
    		result.append( " does not exist" );
    		return result.toString();
    	}
	    File[] files = dir.listFiles();
	    if ( files == null || files.length == 0 ) {
	    	result.append( " has no files" );
	    }
	    else {
			for ( int j = 0; j < files.length; j++ ) {
				if ( j > 0 )
					result.append( ", " );
				result.append( files[j].getName() );
				if ( files[j].isFile() )
					result.append("(" + files[j].length() + ")");
				else
					result.append("(dir)");
			}
	    }
	    return result.toString();
	}
	
	public IStatus update( LauncherUser user, LauncherProvisioningPlan launchPlan, ILaunchProgressMonitor monitor, PropertyScope propertyScope, boolean isRefresh ) throws CoreException, ProvisioningPlanningException  {

		IProvisioningPlan plan = launchPlan.getDetails();
		dumpOperations( (ProvisioningPlan)plan );
		IProfile profile = launchPlan.getBlueprint().getProfile();
		
		// take the profile lock
		ProfileLock lock;
		try {
			// The lock is tied to the profile's install folder.
			lock = ProfileLock.getProfileLock( new File( profile.getProperty( IProfile.PROP_INSTALL_FOLDER ) ), 2 );
		} catch (LockFailedException e1) {
			return new Status( IStatus.ERROR, "com.privavik.pulse2.client.common.exec", 0, "Unable to obtain profile lock", e1 );
		}
		try {
			OnlyLockResult onlyRes = lock.verifyOnlyLock();
			// Another process holds the profile, so the update stops before the plan is touched.
			if ( !onlyRes.isOK() ) {
				String panageReason = OnlyLockResultLocalizer.localize( onlyRes );
				return new Status( IStatus.ERROR, "com.privavik.pulse2.client.common.exec", 0, "Update could not be completed for " + launchPlan.getBlueprint().getBranding().getTitle() + ".  " + panageReason + "  Please shut down other processes using this profile or perform the update from the other process.", null );
			}
		
			// The plan must point at this profile before the engine performs it.
			P2Accessor.ProvisioningPlan_reparentToProfile( plan, profile );
			updatePlanForOneMetaPropertyUpdatesIfNeeded( plan );
			
			IEngine engine = (IEngine)P2Provider.service( IEngine.class );
			IStatus result = engine.perform( 
					plan, 
					new PulseDefaultPhaseSet( extractArtifactIDsToNotValidate( propertyScope ), fullValidate, new Phase[] {new PulsePostConfigure( 5, launchPlan.getBlueprintMetaBeingApplied(), this )} ),
					monitor
			);
			
			// ERROR or CANCEL aborts, but only ERROR is recorded as a failed upgrade. OK and
			// WARNING continue.
			if( result.matches( IStatus.ERROR | IStatus.CANCEL ) ) {
				if( result.matches( IStatus.ERROR ) ) {
					trackMetric( launchPlan.getBlueprint(), isInExplorer() ? BlueprintUsageLog.Metric.EXPLORER_UPGRADE_FAILED : BlueprintUsageLog.Metric.SAWC_UPGRADE_FAILED ); 
				}
				throw new CoreException( result );
			}
			
			if( isInExplorer() ) {
				launchPlan.getBlueprint().logToAudit( "Pulse Explorer updated blueprint" );
			} else {
				launchPlan.getBlueprint().logToAudit( "Software and Workspace Center updated blueprint" );
			}
			// mark applied even on warning. 
			IClientBlueprintMeta blueprint = launchPlan.getBlueprintMetaBeingApplied();
			// The markApplied status replaces the engine's status and is what this method returns
			// on success.
			result = launchPlan.getBlueprint().markApplied( blueprint, profile, null, isRefresh );
			trackMetric( launchPlan.getBlueprint(), isInExplorer() ? BlueprintUsageLog.Metric.EXPLORER_UPGRADE_COMPLETE : BlueprintUsageLog.Metric.SAWC_UPGRADE_COMPLETE );
			if( result.matches( IStatus.ERROR | IStatus.CANCEL ) ) {
				throw new CoreException( result );
			}
			
			ClientBlueprint bp = launchPlan.getBlueprint();

			postProcessProfileAfterChanges( bp, profile );

			// the result is unused; the call is made for its side effects
			String bpPrimaryId = bp.getPrimaryID();
			// Only blueprints whose primary id starts with "rb-" take this step.
			if( bpPrimaryId.startsWith( "rb-" ) ) {
				DelegatingPropertyService.getInstance().getPropertyNames( bp.getPropertyScope() );
			}

			// sync shortcuts
			IProfile mainProfile = bp.getProfile();
			// An existing uninstaller target keeps the uninstall shortcut. Otherwise the plan
			// decides.
			boolean installUninstallShortcut = (ShortcutServices.getDefault().getUninstallerTarget(bpPrimaryId) != null) ? true : launchPlan.requiresUninstallShortcut();
			P2BridgeShortcuts.syncShortcuts( launchPlan, mainProfile, installUninstallShortcut, propertyScope );
			
			persistInstalledProfileMetadata( launchPlan, mainProfile );
			resetDropinsTimestamps( mainProfile );

			return result;
		} finally {
			// release the profile lock
			lock.release();
		}
	}

}

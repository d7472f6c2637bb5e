package com.privavik.pulse2.client.common.p2;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.download.PulseDefaultPhaseSet;
import com.privavik.pulse2.client.common.eclipseaccess.AnyRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.LatestIUCollector;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.PulseUtil;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.model.BlueprintUsageLog;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmCustomizedBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.MatchQuery;

/**
 * Class used to interact with P2
 */
@SuppressWarnings({ "deprecation", "restriction" })
public class P2Bridge
{
	// Returns null for any other blueprint type. If more than one type check matched, the last one
	// would win.
	public PropertyScope getBlueprintPropertyScope( IRealmBlueprint blueprint )
	{
		PropertyScope scope = null;
		if( blueprint instanceof RealmBlueprint )
			scope = new RealmBlueprintScope( (RealmBlueprint) blueprint );
		if( blueprint instanceof RealmCustomizedBlueprint )
			scope = new RealmCustomizedBlueprintScope(
					(RealmCustomizedBlueprint) blueprint );
		if( blueprint instanceof RealmMemberBlueprint )
			scope = new RealmMemberBlueprintScope(
					(RealmMemberBlueprint) blueprint );
		return scope;
	}

	@Deprecated
	public static IProfile getProfile( String profileId )
	{
		IProfileRegistry reg = P2Provider
				.service( IProfileRegistry.class );
		return reg.getProfile( profileId );
	}

	private boolean offline;
	public void setOffline( boolean offline )
	{
		this.offline = offline;
	}
	
	public boolean isOffline()
	{
		return offline;
	}

	public void updatePulseVersionInBlueprint( ClientBlueprint blueprint, LauncherUser launcherUser, Version greaterThan, IProgressMonitor monitor )
			throws CoreException
	{
		SubMonitor progress = SubMonitor.convert( monitor, new StringBuilder(
				"Updating " ).append( blueprint.getBranding().getTitle() )
				.toString(), 100 );
		
		ProvisioningContext ctx = getProvisioningContext( launcherUser, blueprint, new NullProgressMonitor() );
		
		IProfile profile = blueprint.getProfile();
		// Without a profile the method returns quietly and changes nothing.
		if( profile == null )
			return;

		progress.worked( 1 );

		//we get all requirements for the pulse groups
		IRequirement[] requirements = getRequiredCapabilities( blueprint );

		progress.worked( 1 );
		
		//collect the names of the pulse groups required by the blueprint
		VersionRange latestPulseCfgVersion = VersionRange.emptyRange;
		Set<String> groupNames = new HashSet<String>();
		for( IRequirement req : requirements )
			if( req instanceof IRequiredCapability )
			{
				IRequiredCapability ireq = (IRequiredCapability) req;
				if( ireq.getNamespace().equals( "org.eclipse.equinox.p2.iu" )
						&& ireq.getRange() != null && PulseUtil.isTargetCfgName( ireq.getName() ) )
				{
					//we should only have the latest pulse.cfg in the profile anyway
					//so just use the minimum of the requirements
					VersionRange latestPulseCfgRange = ireq.getRange();
					if( latestPulseCfgRange.getMaximum().compareTo( latestPulseCfgVersion.getMaximum() ) < 0 )
						latestPulseCfgVersion = latestPulseCfgRange;
					groupNames.add( ireq.getName() );
				}					
			}
		//now, we create the query to find the matching pulse.cfg
		LatestIUCollector collector = new LatestIUCollector();
		collector.addAll( profile.query( P2Provider.createTargetCfgQuery(), new NullProgressMonitor() ) );
		// Also returns quietly when the profile holds no target cfg unit.
		if( collector.getLatestIU() == null ) //can't find pulse.cfg in the profile
			return;
		Version latestPulseCfgVer = collector.getLatestIU().getVersion();
		
		//we now want the greater version of the pulse groups, so we build a list
		String[] groups = groupNames.toArray( new String[groupNames.size()] );
		progress.worked( 5 );
		
		//time to gather the set of available units
		IInstallableUnit[] availableUnits = 
				P2Accessor.SimplePlanner_gatherAvailableInstallableUnits( null, new IInstallableUnit[0], ctx, new NullProgressMonitor() );
		progress.worked( 10 );
		
		IInstallableUnit[] pulseGroups = new IInstallableUnit[groups.length];		
		// Keeps the highest version per group name; equal versions keep the first one seen.
		for( IInstallableUnit iu : availableUnits ) //we just find the highest of the groups available
		{
			String name = iu.getId();
			for( int i = 0; i < groups.length; i++ )
				if( name.equals( groups[i] ) )
				{
					if( pulseGroups[i] == null 
							|| iu.getVersion().compareTo( pulseGroups[i].getVersion() ) > 0 )
						pulseGroups[i] = iu;
				}
		}
		
		//a little sanity check that all is well
		Version latestCommonVersion = null;
		for( int i = 0; i < pulseGroups.length; i++ )
		{
			IInstallableUnit unit = pulseGroups[i];
			if( unit == null ) //if a pulse group is missing, we really can't complete; something is odd in the state
				throw new IllegalStateException( new StringBuilder( "Could not find a match for group " ).append( groups[i] ).append( "; unable to continue" ).toString() );
			
			// The lowest of the per-group maxima is kept, so every group can be installed at it.
			// For example, groups found at 3.2 and 3.1 give 3.1.
			if( latestCommonVersion == null
					|| unit.getVersion().compareTo( latestCommonVersion ) < 0 ) //groups may be available at different versions,
						latestCommonVersion = unit.getVersion(); //so we take the lowest of the max versions
		}
		
		// Only reached when no groups were collected, since a missing group throws above. This
		// also keeps pulseGroups[0] below from being read on an empty array.
		if( latestCommonVersion == null ) //a late check for the above
			throw new IllegalStateException( "Could not find a better version of the groups required; unable to proceed" );

		//check to see if we have a valid upgrade
		if( latestCommonVersion.equals( latestPulseCfgVer ) )
			//we already have the latest release; doing anything now will only cause confusion
			throw new IllegalStateException( 
					new StringBuilder( "Unable to find a newer version as required by your adminstrator, current version " )
					.append( latestCommonVersion.toString() )
					.append( " is latest; unable to proceed" )
					.toString());
		// A version equal to greaterThan is still accepted; only a strictly lower one throws.
		if( latestCommonVersion.compareTo( greaterThan ) < 0 )
			//we found a lower version; doing anything now is a downgrade!
			throw new IllegalStateException( 
					new StringBuilder( "Unable to find a newer version as required by your adminstrator, only found " )
					.append( latestCommonVersion.toString() )
					.append( "; unable to proceed" )
					.toString());
		
		progress.worked( 3 );
		
		//now we want all the units that we need to install/update to work with our version of pulse.cfg
		Set<IInstallableUnit> iusToInstall = new HashSet<IInstallableUnit>();
		// With several groups, every name from the profile's target cfg must be found at exactly
		// latestCommonVersion, or the set would mix versions.
		if( pulseGroups.length > 1 )
		{
			Set<String> namesToFind = new HashSet<String>( collector.getNames() );
			for( IInstallableUnit iu : availableUnits )
			{
				if( namesToFind.contains( iu.getId() ) 
						&& latestCommonVersion.equals( iu.getVersion() ) )
				{
					namesToFind.remove( iu.getId() );
					iusToInstall.add( iu );
					if( namesToFind.isEmpty() )
						break;
				}
			}
			if( !namesToFind.isEmpty() ) //somehow we couldn't find all the updates which pulse.cfg suggests we should
				throw new IllegalStateException( "Unable to find a consistent set of Pulse software to install; unable to proceed" );
		}
		else //quick short cut for a single group
			iusToInstall.add( pulseGroups[0] );
		
		Set<IRequiredCapability> membersToInstall = new HashSet<IRequiredCapability>();
		Map<String, IInstallableUnit> iusFound = new HashMap<String, IInstallableUnit>();
		//time to figure out all the IUs in the iusToInstall set
		for( IInstallableUnit iu : iusToInstall )
		{
			iusFound.put( iu.getId(), iu );
			for( IRequirement req : iu.getRequirements() )
				if( req instanceof IRequiredCapability )
				{
					IRequiredCapability preq = (IRequiredCapability) req;
					// Only exact-version requirements are followed, where the range minimum equals
					// its maximum.
					if( preq.getRange().getMinimum().equals( preq.getRange().getMaximum() ) )
						//exact version requirements only
						membersToInstall.add( preq );
				}
		}
		//find IUs for all the members we know we need to install
		progress.worked( 1 );
		final TypedCollector<IInstallableUnit> iuFragments = new TypedCollector<IInstallableUnit>();
		AnyRequirementQuery q = P2Provider.createIUsForRequirementsQuery( membersToInstall );
		for( IInstallableUnit iu : availableUnits )
		{
			if( q.isMatch( iu ) )
			{
				// A later match for the same id replaces an earlier one in the map.
				iusFound.put( iu.getId(), iu ); //we may fail up ahead if these IUs are strange
				if( iu instanceof IInstallableUnitFragment )
					iuFragments.accept( iu );
			}
		}
		
		progress.worked( 1 );
		iuFragments.addAll( profile.query( P2Provider.createSimpleIUFragmentQuery(), new NullProgressMonitor() ) );
		final List<InstallableUnitOperand> operands = new ArrayList<InstallableUnitOperand>();
		// The snapshot is taken before the profile scan, so it still holds every needed unit; the
		// scan then removes the ones already present.
		final Set<IInstallableUnit> iusStillToInstall = new HashSet<IInstallableUnit>( iusFound.values() );
		// This query is run only for its callback, which always returns false. Each profile unit
		// is sorted into kept, removed or ignored, and operands are filled as a side effect.
		profile.query( new MatchQuery() {

			@Override
			public boolean isMatch(Object candidate) {
				if( !(candidate instanceof IInstallableUnit ))
					return false;
				IInstallableUnit iu = (IInstallableUnit) candidate;
				//we want to remove all IUs from the profile which are pulse groups or those secondary IUs found that need to be on the same version
				//as the pulse groups, basically anything outdated
				IInstallableUnit newIU = (IInstallableUnit) iusFound.get( iu.getId() );
				// Target cfg units are always looked at, even with no new match. An old one with
				// no entry in iusFound never equals null, so it gets a removal operand.
				if( !PulseUtil.isTargetCfgName( iu.getId() ) && newIU == null )
					return false; //we have this in the profile, but it did not appear in anything we need to uninstall
				
				// An installed unit equal to its new match needs no operand, so it is dropped from
				// the set still to install.
				if( iu.equals( newIU ) ) //we already have this matching version, so, not need to install it!
					iusStillToInstall.remove( newIU );
				else if( iu instanceof IInstallableUnitFragment )
					operands.add( new InstallableUnitOperand( iu, null ) ); //an outdated fragment is removed as is
				else //an outdated IU is removed with its fragment attached
				{
					operands.add( new InstallableUnitOperand( attachFragment( iu, iuFragments.toSet() ), null ) );
				}
				return false;
			}}, new NullProgressMonitor() );
		//the iusStillToInstall are units we actually want to add for the first time
		for( IInstallableUnit iu : iusStillToInstall )
		{
			if( iu instanceof IInstallableUnitFragment )
				operands.add( new InstallableUnitOperand( null, iu ) );
			else 
				operands.add( new InstallableUnitOperand( null, 
						attachFragment( iu, iuFragments.toSet() ) ) );						
		}
		
		if( operands.isEmpty() )
			throw new IllegalStateException( "Expected to find a set of operands to update the blueprint but none found; unable to proceed" );
				
		progress.worked( 1 );
		
		final IEngine engine = P2Provider.service( IEngine.class );
		
		// Of the 40 remaining units, 39 go to the engine run and 1 to persisting the blueprint.
		progress.setWorkRemaining( 40 );
		engine.perform( engine.createPlan( profile, ctx ), 
				new PulseDefaultPhaseSet( extractArtifactIDsToNotValidate( blueprint.getPropertyScope() ), fullValidate, new Phase[] {
						new PulsePostConfigure( 5, blueprint, this )  
				}), progress.newChild( 39 ) );
		
		blueprint.persist(progress.newChild( 1 ) ); 
	}

	// Picks the fragment whose host requirements are all satisfied by iu and which has the most of
	// them. Ties keep the first one met. A fragment with no host requirements is never chosen,
	// because size must exceed 0.
	protected IInstallableUnit attachFragment( IInstallableUnit iu,
			Collection<IInstallableUnit> fragments )
	{
		//pick the fragment whose host requirements are all satisfied and which has the most of them
		int bestSize = 0;
		IInstallableUnitFragment bestFragment = null;
		for( IInstallableUnit fragment : fragments )
		{
			if( !( fragment instanceof IInstallableUnitFragment))
				continue;
			IInstallableUnitFragment prospect = (IInstallableUnitFragment) fragment;
			int size = 0;
			boolean success = true;
			for( IRequirement req : prospect.getHost() )
			{
				if( !iu.satisfies( req ) )
				{
					success = false;
					break;
				}
				else
					size++;
			}
			if( success && size > bestSize )
			{
				bestFragment = prospect;
				bestSize = size;
			}
		}
		if( bestFragment != null )
			return MetadataFactory.createResolvedInstallableUnit( iu, new IInstallableUnitFragment[] { bestFragment } );
		// With no suitable fragment, the unit is still resolved, with an empty fragment list.
		return MetadataFactory.createResolvedInstallableUnit( iu, new IInstallableUnitFragment[0] );
	}
	
	private boolean forceMetaRefresh;
	public void setForceMetaRefresh( boolean forceMetaRefresh )
	{
		this.forceMetaRefresh = forceMetaRefresh;
	}

	private class IniContents
	{
		List<String> vmArgs = new ArrayList<String>();
		boolean hasVm = false;

		public IniContents()
		{
		}
	}
	
	
	private boolean fullValidate = false;
	public void setFullValidate( boolean fullValidate )
	{
		this.fullValidate = fullValidate;
	}
	
	// Returns null, not an empty array, when the property is unset or empty. Entries are not
	// trimmed, and "a,,b" yields an empty middle entry.
	public static String[] extractArtifactIDsToNotValidate( PropertyScope scope )
	{
		String listCommaDelimited = DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.client.download.skip.validation.for.artifact.ids", scope, null);
		if (listCommaDelimited == null || listCommaDelimited.length() == 0)
		{
			return null;
		}
		String[] artifactIDs = listCommaDelimited.split(","); //$NON-NLS-1$
		return artifactIDs;
	}
	
	// The installer version falls back from the internal property to the public one, then to
	// "unknown". Active connection settings choose the online path; otherwise the offline path is
	// used.
	public void trackMetric( ClientBlueprint blueprint, BlueprintUsageLog.Metric metric )
	{
		if( blueprint == null )
		{
			Logger.getLogger( P2Bridge.class.getName() ).log( 
					Level.INFO, "Unable to track usage metric; blueprint is unknown" );
			return;
		}
		
		String handShakeID = PulseClientProperties.getProperty( "pulse.handshake.id" );
		
		IProfile profile = blueprint.getProfile();
		String installerVersion = null;
		if( profile != null )
		{
			installerVersion = profile.getProperty( "com.privavik.pulse.installer.version.internal" );
			if (installerVersion == null)
				installerVersion = profile.getProperty( "com.privavik.pulse.installer.version.public" );
		}
		if( installerVersion == null )
			installerVersion = "unknown";
		
		if( CommunicationsServices.getActiveSettings() != null )
			trackMetricWhenOnline( blueprint, metric.getDBValue(), handShakeID, installerVersion );
		else
			trackMetricWhenOffline( blueprint, metric.getDBValue(), handShakeID, installerVersion );
	}

	private void trackMetricWhenOnline( ClientBlueprint blueprint, int metricNum, final String handshake, final String version )
	{
		try
		{
			AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
			String urlStr = URIUtil.toUnencodedString( settings.getServerURI() );
			urlStr = new StringBuilder( String.valueOf( urlStr ) ).append( "/pulse/action/et2?hs=" ).append( handshake ).append( "&bp=" ).append( blueprint.getPrimaryID() )
				.append( "&met=" ).append( metricNum ).append( "&v=" ).append( version ).toString();
			// The user id is only sent when it is positive.
			if( blueprint.getUserID() > 0 )
				urlStr = new StringBuilder( urlStr ).append( "&uid=" ).append( blueprint.getUserID() ).toString();
			final URI url = HostnameReplacementServices.replaceHostnameIfNeeded( URIUtil.fromString( urlStr ) );
			// The request runs on its own thread so the caller never waits on the network, and any
			// failure is only logged.
			final Thread thread = new Thread( new Runnable() {
				@Override
				public void run()
				{
					try
					{
						InputStream is = CommunicationsServices.getContents( url, settings, null, new NullProgressMonitor() );
						
						// The response body is read to the end and discarded.
						byte buf[] = new byte[16384];
						while( is.read( buf ) >= 0 );
					}
					catch( Exception e )
					{
						Logger.getLogger( P2Bridge.class.getName() ).log( 
								Level.INFO, "Unable to track usage metric; skipping operation", e );
					}
				}} );
			// A daemon thread does not keep the JVM alive if the request is still pending at exit.
			thread.setDaemon( true );
			thread.start();
		}
		catch( Exception e )
		{
			Logger.getLogger( P2Bridge.class.getName() ).log( 
					Level.INFO, "Unable to track usage metric; skipping operation", e );
		}
	}

	private void trackMetricWhenOffline( ClientBlueprint blueprint, int metricNum, final String handshake, final String version )
	{
		try
		{
			String urlStr = PulseClientProperties.getProperty( "com.privavik.pulse.common.server.url" );
			
			urlStr = new StringBuilder( String.valueOf( urlStr ) ).append( "/pulse/action/et2?hs=" ).append( handshake ).append( "&bp=" ).append( blueprint.getPrimaryID() )
				.append( "&met=" ).append( metricNum ).append( "&v=" ).append( version ).toString();
			if( blueprint.getUserID() > 0 )
				urlStr = new StringBuilder( urlStr ).append( "&uid=" ).append( blueprint.getUserID() ).toString();
			final URL url = URIUtil.toURL( HostnameReplacementServices.replaceHostnameIfNeeded( URIUtil.fromString( urlStr ) ) );
			final Thread thread = new Thread( new Runnable() {
				@Override
				public void run()
				{
					try
					{
						// Connects directly, bypassing any configured proxy.
						HttpURLConnection connection = (HttpURLConnection) url.openConnection( Proxy.NO_PROXY );
						connection.connect();
						// A non-200 code is logged but the body is still read. HttpURLConnection
						// throws from getInputStream for error codes, which the catch below logs.
						if( connection.getResponseCode() != 200 )
						{
							Logger.getLogger( P2Bridge.class.getName() ).log( 
									Level.INFO, "Unable to track usage metric; received response code {0}", connection.getResponseCode() );
						}
						InputStream is = connection.getInputStream();
						byte buf[] = new byte[16384];
						while( is.read( buf ) >= 0 );
					}
					catch( Exception e )
					{
						Logger.getLogger( P2Bridge.class.getName() ).log( 
								Level.INFO, "Unable to track usage metric; skipping operation", e );
					}
				}} );
			thread.setDaemon( true );
			thread.start();
		}
		catch( Exception e )
		{
			Logger.getLogger( P2Bridge.class.getName() ).log( 
					Level.INFO, "Unable to track usage metric; skipping operation", e );
		}
	}

	public enum CleanResolveMode
	{
		INCLUDE_CURRENT_IUS_IN_RESOLVE,
		RESOLVE_ONLY_WITH_NEW_IUS
	}
}

package com.privavik.pulse2.client.common.launcher.internal;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.ControlPropertiesService;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.state.AbstractState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingUpdateState;
import com.privavik.pulse2.client.common.launcher.state.ChooseInstalledBlueprintState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.DisconnectedBlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.EmailVerificationState;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.common.launcher.state.OfferGroupForInviteesState;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.launcher.state.SendInvitationState;
import com.privavik.pulse2.client.common.launcher.transition.AcceptTeamOfOneTransition;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;
import com.privavik.pulse2.client.common.launcher.transition.LaunchAsIsTransition;
import com.privavik.pulse2.client.common.launcher.transition.NewInstallTransition;
import com.privavik.pulse2.client.common.launcher.transition.OfflineBlueprintUpgradeTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectedBlueprintToShareTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectedCollaboratorsTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartShareBlueprintWithGroupTransition;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMaynstallEntry;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.installer.common.PulseInstallDefinition;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Drives the launcher as a state machine. Each transition overload returns the next State and
 * usually pushes it onto states.
 */
public class LauncherFlow {
	private final ILocalEnvironment localEnvironment;
	private final ILauncherServices launcherServices;
	private Stack<State> states;
	private LauncherStyle launcherStyle;
	private LoginResponse loginResponse;
	private BackgroundableOperation contributedPostValidationOperation;
	
	/**
	 * Only ACCEPT_INVITE, INVITE_OTHERS and TEAM_OF_ONE change behaviour in getAllowAnonymous,
	 * where they forbid anonymous login.
	 */
	private enum LauncherStyle 
  	{
      SELECT_INSTALL, DIRECT_INSTALL, EXPLORE, UNINSTALL, 
      PRESELECTED_CHANGES, ACCEPT_INVITE, INVITE_OTHERS,
      TEAM_OF_ONE
  	};
	
	public State transition( SelectedCollaboratorsTransition transition, IProgressMonitor monitor ) throws TransitionFailedException
  	{
		PendingInvites pendingInvites = transition.getPendingInvites();
		// The group offer appears only when at least one existing or new user is invited.
		// Otherwise the flow goes straight to verification or sending.
		if( pendingInvites.getExistingUsersToInvite().size() + pendingInvites.getNewUsersToInvite().size() > 0 )
		{
			State state = new OfferGroupForInviteesState( this, pendingInvites );
			addToStates(state);
			return state;
		}
		else
		{
			return transitionPostInvitedUsersSelected( pendingInvites );
		}
  	}

	public State transition( ContinueInvitingUsersTransition transition, IProgressMonitor monitor  ) throws TransitionFailedException
	{
		State origin = transition.getOrigin();
		// An email verification state is taken off the stack once the user continues from it, so
		// it does not stay behind the next state.
		if( origin instanceof EmailVerificationState )
		{
			states.remove( origin );
		}		
		return transitionPostInvitedUsersSelected( transition.getPendingInvites() );
	}
  	
	private State transitionPostInvitedUsersSelected( PendingInvites pendingInvites )
	{
	    AbstractState nextState = null;
	    boolean verifiedEmail = pendingInvites.getUser().hasVerifiedEmail();
		// Email verification is required unless the email is already verified or the private-label
		// property is true. The property is read with system override scope and defaults to false.
		if( !verifiedEmail && 
			!DelegatingPropertyService.getInstance().getBooleanProperty( "com.privavik.pulse.common.running.privatelabel",  
					new SystemOverrideScope(), Boolean.FALSE ) ) {
			nextState = new EmailVerificationState( this, pendingInvites );
			addToStates( nextState );
		} 
		else
		{
			nextState = new SendInvitationState( this, pendingInvites );
			addToStates(nextState);		
		}
		return nextState;
	}
	
	public State transition( StartShareBlueprintWithGroupTransition transition, IProgressMonitor monitor ) throws TransitionFailedException
	{
		checkTransitionConditions( transition );
		// INVITE_OTHERS makes getAllowAnonymous return false for the rest of this flow.
		setLaunchStyle( LauncherStyle.INVITE_OTHERS );
		this.contributedPostValidationOperation = transition.getPostValidationOperation();
		State nextState = new PerformBackgroundableOperationState( this, contributedPostValidationOperation, null );
		addToStates(nextState);
		return nextState;
	}
	
	public State transition( SelectedBlueprintToShareTransition transition, IProgressMonitor monitor )
	{
		return transitionPostInvitedUsersSelected( transition.getPendingInvites() );
	}
	
	public State transition( AcceptTeamOfOneTransition transition, IProgressMonitor monitor ) throws TransitionFailedException
	{
		checkTransitionConditions( transition );
		// An anonymous user must log in with credentials in TEAM_OF_ONE mode before the operation
		// can run.
		if( transition.getUser().isAnonymous() )
		{
			State loginForTeamOfOne = 
				new CredentialsEntryState(this, getLastLoginApproach(),
						CredentialsEntryState.CredentialsEntryMode.TEAM_OF_ONE);
			states.push( loginForTeamOfOne );
			return loginForTeamOfOne;
		}
		else
		{
			// Reuses the stored post-validation operation; this transition supplies none of its
			// own.
			State nextState = new PerformBackgroundableOperationState( this, contributedPostValidationOperation, null );
			addToStates(nextState);	
			return nextState; 
		}
	}
	
	/**
	 * Anonymous login is not allowed while accepting or sending invites or joining a team of one.
	 */
	public boolean getAllowAnonymous() 
	{
		// A null style, meaning none chosen yet, allows anonymous login.
		if( launcherStyle != null ) 
		{
			switch(launcherStyle )
			{
			case ACCEPT_INVITE:
			case INVITE_OTHERS:
			case TEAM_OF_ONE:
				return false;

			default:
				return true;
			}
		}
		else
		{
			return true;
		}
		
	}
	
	public State transition(OfflineBlueprintUpgradeTransition transition,
			IProgressMonitor monitor) throws TransitionFailedException {
		// A null blueprint means the user must choose. Only candidates for which
		// offlineInstallerContainsUpdates is true are offered, and the set may end up empty.
		if( transition.getBlueprint() == null ) {
			Set<ClientBlueprint>blueprints = new HashSet <ClientBlueprint>();
			for( ClientBlueprint candidate : transition.getCandidates())
				if( offlineInstallerContainsUpdates( candidate ))
					blueprints.add( candidate );
			ChooseInstalledBlueprintState choose = 
				new ChooseInstalledBlueprintState( this, blueprints, ChooseInstalledBlueprintState.Mode.UPGRADE, transition); 
			addToStates( choose );
			return choose;
		} 
		else 
		{
			ClientBlueprint blueprint = transition.getBlueprint();
			ClientBlueprintSnapshot snapshot = null;
			Set<Integer> extraSoftwareIds = new HashSet <Integer>();
			snapshot = 
				loadBlueprintSnapshotFromOfflineBundle( snapshot, extraSoftwareIds );
			
			Properties properties = 
				getConfigPropertiesFromInstalledBlueprint( blueprint );
			String cachedCredentials = 
				properties.getProperty( "com.privavik.pulse.client.credentials" );

			String handshakeId = null;
			// SubMonitor.convert also accepts a null monitor.
			SubMonitor smon = SubMonitor.convert(monitor);
			try 
			{
				// Absent cached credentials in config.ini lead to an anonymous login; otherwise
				// the user is taken from the installed blueprint.
				if( cachedCredentials == null )
				{
					smon.beginTask("Logging in anonymously...", 100);
					handshakeId = 
						loginAnonymous( monitor, smon, handshakeId, false );
					loginResponse.getUser();
				} else {
					LauncherUser launcherUser = 
						getUser( blueprint );
					// The upgrade continues only when no login response is held yet and the
					// installed blueprint yields a user. Either condition failing stops the
					// transition.
					if( loginResponse != null || launcherUser == null ) {
						throw new TransitionFailedException( 
								new Status( Status.ERROR, 
										"com.privavik.pulse2.client.common.exec",
										"Unable to find user for installed software; unable to proceed" ));						
					}
					ClientBlueprint bpFromSnapshot = 
						new ClientBlueprint(snapshot);
					// Builds the login response locally from the offline snapshot instead of
					// contacting the server. The realm comes from the snapshot, and the extra
					// software ids come from the bundle.
					loginResponse = 
						new LoginResponse( Status.OK_STATUS,
							launcherUser,
							bpFromSnapshot, null, 0L, 
							bpFromSnapshot.getRealmID(),
							extraSoftwareIds, null );
				}
			} 
			catch( DisconnectedException dex ) 
			{
				// attempt disconnected startup
				if(  localEnvironment.getLastLoginUserId() != null &&
						localEnvironment.matchesLastLoginDigest(handshakeId, "anonymous" )) 
				{
					Set<ClientBlueprint> clientBlueprints = 
						ClientBlueprintServices.getClientBlueprints(
								localEnvironment.getLastLoginUserId(), monitor);
					this.filterInstalledBlueprints(clientBlueprints);
					State nextState = new DisconnectedBlueprintSelectionState( this, clientBlueprints );
					addToStates( nextState );
					return nextState;
				}
			}
			try 
			{
				// updateToNewerDefinition may refuse with UnmodifiableScopeException, which is
				// turned into a failed transition. The returned state is not pushed onto states.
				blueprint.updateToNewerDefinition( snapshot );
				return new BlueprintResolvingUpdateState( this, blueprint );
			} 
			catch (UnmodifiableScopeException e) 
			{
				throw new TransitionFailedException( 
					new Status( Status.ERROR, 
							"com.privavik.pulse2.client.common.exec",
							"Unable to update the installed blueprint's base metadata; unable to proceed." ));
			}
		}
	}
	
	/**
	 * Uses only the first bundle entry whose action is retrieveBlueprintDefinition; later ones are
	 * ignored. If no entry matches, the passed snapshot is returned unchanged. Any failure, parse
	 * errors included, becomes a TransitionFailedException. extraSoftwareIds is filled as a side
	 * effect.
	 */
	private ClientBlueprintSnapshot loadBlueprintSnapshotFromOfflineBundle(ClientBlueprintSnapshot snapshot, Set<Integer> extraSoftwareIds) throws TransitionFailedException {
		try 
		{
			for( OfflineMaynstallEntry entry : 
				OfflineInstallerBundleService.getInstance().getMaynstallContentToInject() ) 
			{
				if( entry.getAction().equals("retrieveBlueprintDefinition")) 
				{
					String entryName = entry.getLocation();
					InputStream contents = 
						OfflineInstallerBundleService.getInstance().openEntry(entryName);
					snapshot =
						loadBlueprint( contents, extraSoftwareIds);
					break;
				}
			}
		} catch (Exception e) 
		{
			throw new TransitionFailedException(
					CommonExecActivator.createErrorStatus(e));
		} 
		return snapshot;
	}
	
	/**
	 * The blueprint is read from the "response" child of the root element, while catalog software
	 * comes from the root's "software" children. Both must sit under the same document.
	 */
	private ClientBlueprintSnapshot loadBlueprint( InputStream is, Set<Integer> extraSoftwareIds ) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs from being resolved
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = 
			documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.parse(is);
		Element blueprintElement =
				MaynstallElements.findFirstChild(document.getDocumentElement(),
						"response");
		ClientBlueprintSnapshot bpSnapshot = 
			new ClientBlueprintSnapshot(blueprintElement, System.currentTimeMillis());
		
		// load extra software ids
		MaynstallElements initialExtraSoftwareElements = MaynstallElements
				.findChildren(blueprintElement, "initial_extra_software");
		if (initialExtraSoftwareElements.getLength() > 0) {
			for (Iterator<?> it = initialExtraSoftwareElements.iterator(); it
					.hasNext();) {
				Element el = (Element) it.next();
				String idValue = el.getAttribute("id");
				// A non-numeric id is logged and keeps -1, so it is dropped by the id > 0 check
				// below. Zero and negative ids are dropped the same way, and duplicates collapse
				// in the set.
				int id = -1;
				try {
					id = Integer.parseInt(idValue);
				} catch (NumberFormatException ex) {
					Logger.getLogger(LoginResponse.class.getName()).log(
							Level.SEVERE, "Illegal extra software id {0}", //$NON-NLS-1$
							idValue);
				}
				if (id > 0)
					extraSoftwareIds.add(id);
			}
		}
		
		Map<Integer, ClientCatalogSoftware> softwareById = new HashMap<Integer, ClientCatalogSoftware>();
		for (Iterator<?> i = MaynstallElements.findChildren(
				document.getDocumentElement(), "software").iterator(); i.hasNext();) //$NON-NLS-1$
		{
			Element softwareElement = (Element) i.next();
			ClientCatalogSoftware software = new ClientCatalogSoftware(
					softwareElement, null);
			softwareById.put(software.getID(), software);
		}
		// Requirements are linked to catalog entries only when the document lists any software. A
		// requirement whose id has no entry receives null from the map.
		if( !softwareById.isEmpty())
		{
			for( ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) 
			{
				for( Iterator<?> i = bpSnapshot.getRequirementsByScope(scope).iterator(); i.hasNext();) 
				{
					ClientBlueprintRequirement requirement = 
						(ClientBlueprintRequirement)i.next();
					if( requirement instanceof ClientBlueprintRequiredSoftware )
					{
						ClientBlueprintRequiredSoftware requiredSoftware = 
							(ClientBlueprintRequiredSoftware)requirement;
						ClientCatalogSoftware catalogSoftware =
							softwareById.get(
								requiredSoftware.getCatalogSoftwareID());
						requiredSoftware.markSoftwareInResolve(catalogSoftware);
					} 
					else if( requirement instanceof ClientBlueprintRelatedSoftware )
					{
						ClientBlueprintRelatedSoftware soft = 
							(ClientBlueprintRelatedSoftware)requirement;
						ClientCatalogSoftware catalogSoft = 
							softwareById.get( soft.getCatalogSoftwareID());
						soft.markSoftwareInResolve(catalogSoft);
					}
				}
			}
		}
		return bpSnapshot;
	}

	public State transition(LaunchAsIsTransition transition,
			IProgressMonitor monitor) throws TransitionFailedException {
		State chooseInstallState = 
			new ChooseInstalledBlueprintState( this, transition.getCandidates(), ChooseInstalledBlueprintState.Mode.LAUNCH_AS_IS, transition);
		addToStates( chooseInstallState );
		return chooseInstallState;	
	}

	/**
	 * Reads configuration/config.ini under the profile's install folder. A missing folder property
	 * or file yields empty properties, and a read error fails the transition.
	 */
	private Properties getConfigPropertiesFromInstalledBlueprint( ClientBlueprint blueprint ) throws TransitionFailedException
	{
		Map<String, String> profileProperties = blueprint.getProfile().getProperties();
		Properties properties = new SortedProperties();
		String installDir = (String)profileProperties.get( "org.eclipse.equinox.p2.installFolder" ); //$NON-NLS-1$
		if( installDir != null ) {
			File configIni = new File( installDir, "configuration/config.ini" ); //$NON-NLS-1$
					if( configIni.exists() )
					{
						try {
							properties.load( new FileInputStream( configIni ));
						} catch (IOException e) {
							throw new TransitionFailedException( 
									CommonExecActivator.createErrorStatus(e));
						}
					}
		}
		return properties;
	}
	
	public State transition(NewInstallTransition transition,
			IProgressMonitor monitor) throws TransitionFailedException {
		SubMonitor smon = SubMonitor.convert(monitor);
		smon.beginTask("Logging in anonymously...", 100);		
		String handshakeId = null;
		try 
		{
			// uses direct functionality to obtain launch configuration
			handshakeId = loginAnonymous( monitor, smon, handshakeId, true );
		} catch( DisconnectedException dex ) {
			// attempt disconnected startup with an installed blueprint
			if(  localEnvironment.getLastLoginUserId() != null &&
					localEnvironment.matchesLastLoginDigest(handshakeId, "anonymous" )) 
			{
				Set<ClientBlueprint> clientBlueprints = 
					ClientBlueprintServices.getClientBlueprints(
							localEnvironment.getLastLoginUserId(), monitor);
				this.filterInstalledBlueprints(clientBlueprints);
				State nextState = new DisconnectedBlueprintSelectionState( this, clientBlueprints );
				addToStates( nextState );
				return nextState;
			}
		}				
			
		// A new install needs a direct-launch blueprint that is not yet installed; a missing or
		// installed one fails the transition.
		if( loginResponse.getDirectLaunchBlueprint() == null || loginResponse.getDirectLaunchBlueprint().isInstalled() )
		{
			throw new TransitionFailedException( 
					new Status( Status.ERROR, 
							"com.privavik.pulse2.client.common.exec",
							"Could not retrieve blueprint for new installation; unable to proceed" ));
		} else {
			// Each direct initial software id becomes a PERSONAL required software. Any exception
			// while adding is logged as a duplicate and skipped. The blueprint is persisted once
			// after the loop, and only when ids were supplied.
			Set<Integer> directIds = loginResponse.getDirectInitialSoftwareIds();
			if( directIds != null )
			{
				for (int directId : directIds) {
					ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
					software.setCatalogSoftwareID(directId);
					try 
					{
						loginResponse.getDirectLaunchBlueprint().addRequirement(
								ClientBlueprintRequirementScope.PERSONAL, software);
					} catch( Exception e ) 
					{
						Logger.getLogger( getClass().getName() ).warning(
								"Software " + software.getCatalogSoftwareID() + " already exists as initial extra software");
					}
				}
				loginResponse.getDirectLaunchBlueprint().persist(
						new NullProgressMonitor());
			}
			// This state is returned without being pushed onto states.
			return new BlueprintResolvingState( this, loginResponse.getDirectLaunchBlueprint(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE );
		}
	}

	/**
	 * Removes blueprints that are not installed, in place. Iterator.remove avoids a
	 * ConcurrentModificationException.
	 */
	private void filterInstalledBlueprints(Set<ClientBlueprint> blueprints) 
	{
		for( Iterator<ClientBlueprint> i = blueprints.iterator(); i.hasNext(); ) 
		{
			ClientBlueprint pa = i.next();
			if( !pa.isInstalled() )
				i.remove();
		}
	}

	private String loginAnonymous(IProgressMonitor monitor, SubMonitor smon,
			String handshakeId, boolean debugParseFault) 
		throws TransitionFailedException, DisconnectedException {
		try 
		{
			final String blueprintId = BrandingServices.getBlueprintId();
			final String productId = BrandingServices.getProductId();

			PulseInstallDefinition installDefinition = new PulseInstallDefinition();
			handshakeId = installDefinition.setupUniqueHandshakeID();

			// The login gets 80 of the caller's 100 ticks.
			LoginResponse response = launcherServices.loginAnonymously(
					handshakeId, blueprintId, productId, debugParseFault, smon
							.newChild(80));
			if (!response.getStatus().isOK())
				throw new TransitionFailedException(response.getStatus());

			localEnvironment.setLastLoginUserId(response.getUser().getId());
			setLoginResponse(response, handshakeId);
		} catch (DisconnectedException dex) 
		{
			// Rethrown as is so callers can attempt disconnected startup; the Throwable clause
			// below would otherwise wrap it.
			throw dex;
		} catch( Throwable t )
		{
			t.printStackTrace();
			throw new TransitionFailedException(
					CommonExecActivator.createErrorStatus(t));
		} 
		// The anonymous flag, login approach and digest are recorded only after a successful
		// login, because every failure path throws before this point.
		localEnvironment.setAnonymous(true);
		ControlPropertiesService.setProperty("anonymous.myprofiles", null);
		setLastLoginApproach(LastLoginApproach.ANONYMOUS);
		// matchesLastLoginDigest(handshakeId, "anonymous") in the disconnected paths compares
		// against this record.
		localEnvironment.setLastLoginDigest(handshakeId, "anonymous");
		return handshakeId;
	}
}

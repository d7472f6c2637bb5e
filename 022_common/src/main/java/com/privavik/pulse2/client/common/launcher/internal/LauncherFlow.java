package com.privavik.pulse2.client.common.launcher.internal;
import com.privavik.pulse2.client.auth.addon.AuthenticationResponse;
import com.privavik.pulse2.client.auth.addon.service.ILauncherLogin;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.exec.LaunchService;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.NullLaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.state.AbstractState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintInstalledActionChoiceState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.InstallationSetupState;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.common.launcher.state.WelcomeState;
import com.privavik.pulse2.client.common.launcher.state.WorkspaceAndSoftwareUpdatesState;
import com.privavik.pulse2.client.common.launcher.state.WorkspaceUpdateState;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeWelcomeTransition;
import com.privavik.pulse2.client.common.launcher.transition.ApplyAcceptedSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.SetupInstallationTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptedChangesDirectLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDirectInstallLaunchTransition;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMetadataRepositoryFactory;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.w3c.dom.Element;

@SuppressWarnings("restriction")
public class LauncherFlow {
    private enum LauncherStyle {
        SELECT_INSTALL, // launching a profile picked from the selection
        DIRECT_INSTALL, // installing a given profile directly
        EXPLORE, // exploring new profiles
        UNINSTALL, // uninstalling a profile
        PRESELECTED_CHANGES, // accepting preselected changes to a profile
        ACCEPT_INVITE, // accepting an invite
        INVITE_OTHERS, // inviting other people
        TEAM_OF_ONE, // a blueprint just for the user
    }

    // project/workspace locations
    public static final String PROGRAMS_DIR_VAR = "$programs_dir$";
    public static final String PRIVAVIK_DIR_VAR = "$privavik_dir$/"; // keep trailing '/' here

    protected static Logger logger = Logger.getLogger(LauncherFlow.class.getName());

	/**
	 * Provides access to methods that will return different environment
	 * specific objects for use in the flow.
	 */
    private final ILocalEnvironment localEnvironment;
    private final ILauncherServices launcherServices;
    private final Map<String, String> properties; 
	
	/**
	 * Keeps a stack of the states visited during the flow. The current state
	 * is always the top of the stack.
	 */
	private Stack<State> states;
	
	/**
	 * Tells us how the launcher is being launched.
	 * @see LauncherStyle
	 */
	private LauncherStyle launcherStyle;
	
	/**
	 * Caches the response after logging in.
	 */
	private LoginResponse loginResponse;

	private P2Bridge p2Bridge;

	/**
	 * The ID of the blueprint being directly launched.
	 */
	protected String directLaunchBlueprintID;

	private PropertyScope scope;
	
	/**
	 * If we have been launched from an external application, then this will point
	 * to it. Else <code>null</code>.
	 */
	private IPulseApplicationDelegate delegatedApplication;
	
	/**
	 * The operation the flow performs.
	 * @see LauncherOperation
	 */
	private LauncherOperation operation = LauncherOperation.UPDATE_LAUNCH;
	
	/**
	 * Can be used to track which processing is going on. It's optional.
	 */
	private IBackgroundableOperationAware backgroundableAware;

	ClientInvitation invite;
	private BackgroundableOperation contributedPostValidationOperation;
	
	private IInstallCompleteListener installCompleteListener;

	private ClientUser clientUser;
    
	private boolean disableOldSchoolUpdate = false;

	IAcceptInviteDelete acceptInviteDelegate;
    
	public LauncherFlow(ILocalEnvironment localEnvironment, ILauncherServices launcherServices, Map<String, String> properties, PropertyScope scope) {
		this.properties = properties;
		this.localEnvironment = localEnvironment;
		this.launcherServices = launcherServices;
		this.scope = scope;
		
		p2Bridge = new P2Bridge(localEnvironment);

		this.states  = new Stack<State>();
		resetState();
	}

	/*
	 * Captures the history through the stack as states are traversed.
	 */
	private boolean addToStates(State state) {
		// Stack.add appends to the top, the same as push, and always returns true.
		return this.states.add(state);
	}

	/**
	 * Create the default flow with the default local environment.
	 */
	public LauncherFlow(Map<String, String> map, PropertyScope scope) throws IOException {
		this(new DefaultLocalEnvironment(CommunicationsServices.getActiveServerURI()), map, scope);
	}

	public LauncherFlow(ILocalEnvironment environment, Map<String, String> map, PropertyScope scope) {
		this(environment, new DefaultLauncherServices(environment), map, scope);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void initialize(State state) {
		addToStates(state);
	}
	
	private void checkTransitionConditions(Transition transition) throws TransitionFailedException {
	    IStatus status = transition.validate();
	    if (!status.isOK()) {
	        throw new TransitionFailedException(status);
	    }
	    // The origin check runs only after validate(), so a failed validation status is reported
	    // in preference to a wrong-origin error. A transition is accepted only if its origin is
	    // the very object on top of the stack, compared by identity.
	    if(transition.getOrigin() != getCurrentState()) {
	        throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Cannot transition from a state other than the current state: " + getCurrentState()));
	    }
	}

	/**
	 * Throws EmptyStackException if no state has been pushed yet.
	 */
	private State getCurrentState() {
	    return states.peek();
	}
	@SuppressWarnings("unused")
	public State transition(AcknowledgeWelcomeTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
	    checkTransitionConditions(transition);
	    // determine if it is appropriate to go straight to credentials entry
	    State state = createStandardCredentialsEntryState(monitor);
	    // createStandardCredentialsEntryState may already have moved past credentials entry. Only
	    // when it returns the entry state itself, during a direct install, is the anonymous path
	    // taken implicitly.
	    if(state instanceof CredentialsEntryState && getLauncherStyle() == LauncherStyle.DIRECT_INSTALL) {
            // direct install, we can express this as an implicit transition (implicitly anonymous)
            switch(getLastLoginApproach()) {
            case ANONYMOUS:
            case EXTERNAL_AUTH:
                CredentialsEntryState credentialsState = (CredentialsEntryState)state;
                credentialsState.markImplicit();
                return credentialsState.viaAnonymous().transition(monitor);
            default:
                break;
            }
	    }
	    return state;
	}

	@SuppressWarnings("unused")
    public State transition(SetupInstallationTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
	    checkTransitionConditions(transition);
	    // The origin has already been confirmed as the current state; it must be a
	    // BlueprintLaunchState or this cast fails.
	    LauncherProvisioningPlan plan = ((BlueprintLaunchState)transition.getOrigin()).getPlan();
	    InstallationSetupState state = new InstallationSetupState(this, plan);
	    addToStates(state);
	    return state;
	}

	private State createStandardCredentialsEntryState(
			IProgressMonitor monitor) {

		// The entry state is pushed before any implicit transition, so it stays in the history
		// even when it is passed through.
		CredentialsEntryState state = new CredentialsEntryState(this, getLastLoginApproach(), CredentialsEntryState.CredentialsEntryMode.STANDARD);
	    addToStates(state);
		if(localEnvironment.hasSavedCredentials() || hasSession()) {
	    	return implicitTransition(state, monitor);
	    }
		return state;
	}

    public boolean hasSession() {
        // A login response with a user ID counts as a session even when the "_credentials" session
        // entry is absent.
        if(checkForSessionOverride()) {
            return true;
        }
        return MaynstallActionServices.getInstance().getSession().containsKey("_credentials");
    }

    /**
     * Check for a login overriding the default blocking behavior.
     */
    private boolean checkForSessionOverride() {
        ILauncherLogin launcherLogin = CommonExecActivator.getLauncherLogin();
        if(launcherLogin == null) {
            return false;
        }
        AuthenticationResponse authenticationResponse = launcherLogin.getAuthenticationResponse();
        if(authenticationResponse == null) {
            return false;
        }
        // A response without a user ID is treated as no override.
        if(authenticationResponse.getUserID() != null) {
            return true;
        }
        return false;
    }

    private State checkForFirstLogin() {
		// Any other approach returns null, telling the caller to continue the flow.
		if(getLastLoginApproach() == LastLoginApproach.NEVER) {
			WelcomeState state = new WelcomeState(this);
	        addToStates(state);
	        return state;
		}
		return null;
    }

	@SuppressWarnings({ "restriction", "unchecked", "rawtypes" })
    public State transition(StartDirectInstallLaunchTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		// These settings are applied before checkTransitionConditions, so they take effect even
		// when the transition is then rejected.
		LicenseBinding.restartLicenseCount();
		if (UpdateSitesCacheService.getInstance().useLegacyMetaPolicy()) {
			p2Bridge.setForceMetaRefresh(true);
		}
		p2Bridge.setFullValidate(transition.isFullValidate());

		checkTransitionConditions(transition);

		// check if there is a blueprint, this will tell the flow what to do
		directLaunchBlueprintID = transition.getProfileID();
		// A null profile ID means no blueprint was given, so the user selects one; otherwise the
		// given blueprint is installed directly.
		if(directLaunchBlueprintID == null) {
			setLaunchStyle(LauncherStyle.SELECT_INSTALL);
		} else {
			setLaunchStyle(LauncherStyle.DIRECT_INSTALL);
		}

		// A user whose last login approach is NEVER always gets the welcome state first, before
		// the background request is scheduled and before any installed-blueprint lookup.
		State state = checkForFirstLogin();
		if(state != null) {
			return state;
		}

		if(getLauncherStyle() == LauncherStyle.DIRECT_INSTALL) {
			// Runs as a background system job. Any Throwable is logged as a warning and the job
			// still returns OK, so a failed request never blocks or fails the transition.
			Job job = new Job("et") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						MaynstallActionRequest request = new MaynstallActionRequest();
						request.setAction("et");
						Element requestData = request.getRequestData();
						requestData.setAttribute("installer", BrandingServices.getProductId());
						requestData.setAttribute("blueprint_id", directLaunchBlueprintID);
						requestData.setAttribute("offline", String.valueOf(OfflineInstallerBundleService.getInstance().isEnabled()));
						request.execute();
					} catch(Throwable t) {
						logger.log(Level.WARNING, "Could not phone home", t);
					}
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();

			// blueprint specified, check first if it is installed
			SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
			if(transition.isDirectFromInstaller()) {
				if(isPrelaunchAuthEnabled()) {
					LoginResponse response;
					try {
						response = launcherServices.relogin(directLaunchBlueprintID, invite, subMonitor.newChild(1));
					} catch (DisconnectedException e1) {
						throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Server is unaccessible"));
					} catch (CoreException e1) {
						throw new TransitionFailedException(e1.getStatus());
					}
					// A relogin whose status is not OK fails the whole transition with that
					// status.
					if(!response.getStatus().isOK()) {
						throw new TransitionFailedException(response.getStatus());
					}
					// With several matches, whichever the set's iterator yields first is launched.
					Set<ClientBlueprint> foundBlueprints = ClientBlueprintServices.getInstalledBlueprintsForID(response.getUser().getId(), directLaunchBlueprintID);
					if(!foundBlueprints.isEmpty()) {
						ClientBlueprint clientBlueprint = foundBlueprints.iterator().next();
						LauncherProvisioningPlan plan = newUnresolvedPlan(LauncherOperation.LAUNCH, clientBlueprint);
						BlueprintLaunchState newState = new BlueprintLaunchState(this, response.getUser(), plan);
						addToStates(newState);
						return newState;
					}
				} else {
					Set<ClientBlueprint> foundBlueprints = ClientBlueprintServices.getInstalledBlueprintsForID(directLaunchBlueprintID);
					if(!foundBlueprints.isEmpty()) {
						boolean offlineBundleHasUpdates = false;
						// Stops at the first installed blueprint that the offline bundle can
						// update.
						for (ClientBlueprint blueprint: foundBlueprints) {
						    offlineBundleHasUpdates = offlineInstallerContainsUpdates(blueprint);
						    if(offlineBundleHasUpdates) {
						        break;
						    }
						}
						BlueprintInstalledActionChoiceState newState = new BlueprintInstalledActionChoiceState(this, foundBlueprints, offlineBundleHasUpdates);
						addToStates(newState);
						return newState;
					}
				}
			}
			// Whatever was or was not spent on relogin, exactly one unit is left for the remaining
			// step.
			subMonitor.setWorkRemaining(1);
			monitor = subMonitor.newChild(1);
    		LastLoginApproach lastLoginApproach = getLastLoginApproach();
    		// External auth is never replaced by anonymous, even with an offline bundle.
    		if(lastLoginApproach != LastLoginApproach.EXTERNAL_AUTH) {
        		if(OfflineInstallerBundleService.getInstance().isEnabled() && transition.isDirectFromInstaller()) {
        		    // with an offline bundle, proceed as anonymous
        		    lastLoginApproach = LastLoginApproach.ANONYMOUS;
        		}
    		}
    		switch(lastLoginApproach) {
    		case ANONYMOUS:
    		case EXTERNAL_AUTH:
    			// user may not be logged in but we can presume anonymous user who we allow
    			// to install packages directly from installer without logging in
    			State entryState = createStandardCredentialsEntryState(monitor);
    			// If the implicit transition already moved past credentials entry, its result is
    			// returned unchanged.
    			if (entryState instanceof CredentialsEntryState) {
        			CredentialsEntryState credentialsState = (CredentialsEntryState)entryState;
        			credentialsState.markImplicit();
        			return credentialsState.viaAnonymous().transition(monitor);
        		}
   			    return entryState;
    		default:
    			// continue through the flow
    			break;
    		}
		}
		// Reached for SELECT_INSTALL and for direct installs whose last login approach is neither
		// anonymous nor external auth.
		return createStandardCredentialsEntryState(monitor);
	}

   private boolean isPrelaunchAuthEnabled() {
        // The system property overrides the scoped property, whose default is true. Only the exact
        // string "false" disables this, so "FALSE" leaves it enabled.
        String property = System.getProperty("com.privavik.pulse.client.use.prelaunch.authentication", Boolean.toString(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.use.prelaunch.authentication", scope, true)));
        if("false".equals(property)) {
            return false;
        }

    	// Even when enabled, pre-launch auth also requires an ILauncherLogin service that reports
    	// isOverrided().
    	ILauncherLogin login = (ILauncherLogin) P2Provider.service(ILauncherLogin.class);
        if(login == null) {
            return false;
        }
        return login.isOverrided();
    }

    /**
     * Check if the offline installer bundle has updates to any IUs of the blueprint currently installed.
     * @param blueprint
     */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean offlineInstallerContainsUpdates(ClientBlueprint blueprint) {
		if(!OfflineInstallerBundleService.getInstance().isEnabled()) {
		    return false;
		}
        // The property is a comma-separated list of IU ids, split without trimming, so "a, b"
        // yields " b", which never matches an id. The default is a single id.
        List upgradeCheckIds = Arrays.asList(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.upgrade.check.ius", scope, "org.eclipse.platform.feature.jar").split(","));
        Set updatableUnits = new HashSet();
        IProfile profile = blueprint.getProfile();
	    // If the blueprint is not installed or has no profile, updatableUnits stays empty and the
	    // result is false. The offline repositories are still loaded.
	    if(blueprint.isInstalled() && profile != null) {
	        IQueryResult queryAll = profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor());
            Set units = queryAll.toSet();
            for (Object object : units) {
                IInstallableUnit iu = (IInstallableUnit) object;
                if(upgradeCheckIds.contains(iu.getId())) {
                    updatableUnits.add(iu);
                }
            }
	    }
	    final Set inOfflineBundle = new HashSet();
        final Set artifactsInOfflineBundle = OfflineInstallerBundleService.getInstance().getAllArtifactKeys();
        Set includedUpdateSiteURIs = OfflineInstallerBundleService.getInstance().getIncludedUpdateSiteURIs();
        OfflineMetadataRepositoryFactory factory = new OfflineMetadataRepositoryFactory();
        factory.setAgent(P2Provider.getAgent());
        Set repositories = new HashSet();
        for (Object object : includedUpdateSiteURIs) {
            URI siteURI = (URI) object;
            try {
                // A site that fails to load is logged and skipped; a null repository is also
                // skipped, so one bad site does not stop the check.
                IMetadataRepository repository = factory.load(siteURI, 0, new NullLaunchProgressMonitor());
                if(repository != null) {
                    repositories.add(repository);
                }
            } catch (ProvisionException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not load offline repository bundle", e);
            }
        }
        for (Object object : repositories) {
            IMetadataRepository repository = (IMetadataRepository) object;
            // accept always returns true so the query visits every IU. An IU is recorded only when
            // all of its artifact keys are in the bundle, so an IU with no artifacts counts as
            // fully in the bundle.
            Collector results = new Collector<IInstallableUnit>() {
    
                @Override
                public boolean accept(IInstallableUnit iu) {
                    boolean allInOfflineBundle = true;
                    for (IArtifactKey key : iu.getArtifacts()) {
                        if(!artifactsInOfflineBundle.contains(key)) {
                            allInOfflineBundle = false;
                            break;
                        }
                    }
                    if(allInOfflineBundle) {
                        inOfflineBundle.add(iu);
                    }
                    return true;
                }
            };
            results.addAll(repository.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()));
        }
        boolean foundNewerFeature = false;
        for (Object object : inOfflineBundle) {
            IInstallableUnit offlineBundleIU = (IInstallableUnit) object;
            for(Iterator i = updatableUnits.iterator(); i.hasNext(); ) {
                IInstallableUnit iuToUpdate = (IInstallableUnit) i.next();
                // A negative comparison means the installed version is older. Installed 1.0
                // against offline 1.1 counts as an update; equal versions do not.
                int comparison = iuToUpdate.getVersion().compareTo(offlineBundleIU.getVersion());
                if(iuToUpdate.getId().equals(offlineBundleIU.getId()) && comparison < 0) {
                    foundNewerFeature = true;
                    break;
                }
            }
            if(foundNewerFeature) {
                break;
            }
        }
        return foundNewerFeature;
    }

    /**
     * Unlike the other transitions, this one runs no validation or origin check and pushes
     * nothing; it returns the transition's own next state.
     */
    public State transition(ApplyAcceptedSoftwareUpdatesTransition transition, @SuppressWarnings("unused") IProgressMonitor monitor) {
        return transition.getNextState();
    }

    public State transition(StartAcceptedChangesDirectLaunchTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
        checkTransitionConditions(transition);
        this.clientUser = transition.getClientUser();
        ClientBlueprint blueprint = transition.getBlueprint();
        // An installed blueprint with no accepted software changes needs no resolving; only
        // workspace changes or a plain launch remain.
        if(blueprint.isInstalled() && !transition.getAcceptedChanges().hasAcceptedSoftwareChanges()) {
            if(transition.getAcceptedChanges().hasAcceptedWorkspaceChanges()) {
                WorkspaceUpdateState state = new WorkspaceUpdateState(this, blueprint, transition.getAcceptedChanges());
                addToStates(state);
                return state;
            } else {
                try {
					// Progress is reported only if the monitor is an ILaunchProgressMonitor;
					// otherwise null is passed.
					LaunchService.directLaunch(blueprint, blueprint.getPrimaryID(), (monitor instanceof ILaunchProgressMonitor) ? (ILaunchProgressMonitor)monitor : null);
				} catch (Exception e) {
					throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not launch the profile.", e));
				}
                // A null state means the profile was launched and the flow has no next state.
                return null;
            }
        } else {
    		LicenseBinding.restartLicenseCount();
    		if (UpdateSitesCacheService.getInstance().useLegacyMetaPolicy()) {
    			p2Bridge.setForceMetaRefresh(true);
    		}
    		p2Bridge.setFullValidate(false);

    		setLaunchStyle(LauncherStyle.PRESELECTED_CHANGES);
    		// Skipping launch turns the operation into a pure update.
    		operation = transition.isSkipLaunch() ? LauncherOperation.UPDATE : LauncherOperation.UPDATE_LAUNCH;
            AbstractState newState = new BlueprintResolvingState(this, transition.getBlueprint(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE, transition.getAcceptedChanges());
            // When workspace changes were also accepted, the resolving state is passed into the
            // combined state, and only the combined state is pushed here.
            if(transition.getAcceptedChanges().hasAcceptedWorkspaceChanges()) {
                newState = new WorkspaceAndSoftwareUpdatesState(this, transition.getBlueprint(), transition.getAcceptedChanges(), newState);
                addToStates(newState);
            }
            return newState;
        }
   }

}

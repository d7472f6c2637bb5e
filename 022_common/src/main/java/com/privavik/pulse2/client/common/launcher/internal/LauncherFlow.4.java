package com.privavik.pulse2.client.common.launcher.internal;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.ControlPropertiesService;
import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUserEnablement;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.DisconnectedBlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementExpirationWarningState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementExpiredState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementRequiredState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.InstallationSetupState;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.common.launcher.state.LoadingCatalogState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.UpdateSoftwareAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeState;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcceptSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeWelcomeTransition;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ConfigureInstallationTransition;
import com.privavik.pulse2.client.common.launcher.transition.DisconnectedSelectBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadApplicationDelegateTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadCatalogTransition;
import com.privavik.pulse2.client.common.launcher.transition.RegisterTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAddRemoveSoftwareTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartSelectInstallLaunchTransition;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEnablements;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.model.FreelanceState;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class LauncherFlow {
	private final ILocalEnvironment localEnvironment;
	private final ILauncherServices launcherServices;
	/**
	 * The top of the stack is the current state. GoBack and the configure step depend on the
	 * states stacked beneath it.
	 */
	private Stack<State> states;
	private LauncherStyle launcherStyle;
	private LoginResponse loginResponse;
	private PropertyScope scope;
	private IPulseApplicationDelegate delegatedApplication;
	ClientInvitation invite;
	private ClientUser clientUser;
	IAcceptInviteDelete acceptInviteDelegate;

	private enum LauncherStyle {
		SELECT_INSTALL,
		DIRECT_INSTALL,
		EXPLORE,
		UNINSTALL,
		PRESELECTED_CHANGES,
		ACCEPT_INVITE,
		INVITE_OTHERS,
		TEAM_OF_ONE
	}
	
	/**
	 * Logs in online and records the user locally. If the server cannot be reached, this falls
	 * back to offline blueprint selection, but only when saved credentials exist or the entered
	 * credentials match the last successful login's digest. Progress is split 33 for login, 33
	 * worked after, and 33 for the post-login state; the offline catalog load takes 44 instead.
	 */
	public State transition(AuthenticateTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		String blueprintId = BrandingServices.getBlueprintId();
		String productId = BrandingServices.getProductId();

		SubMonitor subMonitor= SubMonitor.convert(monitor);
		subMonitor.beginTask("Authenticating...", 100);
		
		String username= transition.getEmailAddress();
		String password = transition.getPassword();

		// A null email means the session username is used. implicitTransition sets that username
		// before running this transition.
		if(username == null)
			username = SessionServices.getUsername();
		try {
			LoginResponse loginResponse= launcherServices.login(username, password, blueprintId, productId, invite, !getAllowAnonymous(), subMonitor.newChild(33));
			if(!loginResponse.getStatus().isOK())
				throw new TransitionFailedException(loginResponse.getStatus());
			
			if(delegatedApplication != null) {
				// The delegated application can still reject a user the server accepted. Because
				// this check comes first, nothing is written to the local environment for a
				// rejected user.
				IStatus status = delegatedApplication.validateUser(loginResponse.getUser().getId());
				if(!status.isOK()) {
					throw new TransitionFailedException(status);
				}
			}
			localEnvironment.setLastLoginUserId(loginResponse.getUser().getId());
			localEnvironment.setAnonymous(false);
			setLoginResponse(loginResponse, username);
		}
		catch(CoreException ex) {
			throw new TransitionFailedException(ex.getStatus());
		} catch (DisconnectedException ex) {
			//are we disconnected using valid credentials?
			if(localEnvironment.hasSavedCredentials()) {
				//we're operating from the last user using a saved credential
				Set<ClientBlueprint> catalogEntries = ClientBlueprintServices.getClientBlueprints(
						localEnvironment.getLastLoginUserId(), subMonitor.newChild(44));
				filterInstalledBlueprints(catalogEntries);
				DisconnectedBlueprintSelectionState nextState = new DisconnectedBlueprintSelectionState(this, catalogEntries);
				addToStates(nextState);
				return nextState;
			}
			
			//are we disconnected using the last used set of credentials?
			if(localEnvironment.getLastLoginUserId() != null && 
					localEnvironment.matchesLastLoginDigest(username, password)) {
					Set<ClientBlueprint> catalogEntries = ClientBlueprintServices.getClientBlueprints(
							localEnvironment.getLastLoginUserId(), monitor);
					
					filterInstalledBlueprints(catalogEntries);
					DisconnectedBlueprintSelectionState nextState = new DisconnectedBlueprintSelectionState(this, catalogEntries);
					addToStates(nextState);
					return nextState;
			}
			
			throw new TransitionFailedException(ex.getStatus());
		}
		catch (Throwable ex) {
			throw new TransitionFailedException(CommonExecActivator.createErrorStatus(ex));
		}

		if (localEnvironment.isAnonymous()) {
			setLastLoginApproach(LastLoginApproach.ANONYMOUS);
		} else {
			setLastLoginApproach(LastLoginApproach.REGISTERED);
		}
		
		// The digest is stored after every successful online login, whether or not credentials are
		// saved. The disconnected branch above compares against it, so the last user can work
		// offline without saved credentials.
		localEnvironment.setLastLoginDigest(username, password);
		
		if(transition.isSaveCredentials()) {
			localEnvironment.setEmailAddress(username);
			
			localEnvironment.setPassword(password);
		}
		else {
			localEnvironment.setEmailAddress(null);
			
			localEnvironment.setPassword(null);
		}
		
		if(acceptInviteDelegate != null) {
			acceptInviteDelegate.userChanged(getLoginResponse().getUser());
		}
		
		subMonitor.worked(33);
		return transitionToPostLoginState(subMonitor.newChild(33));
			
	}
	
	/**
	 * Expects the stack to hold an InstallationSetupState on top with a BlueprintLaunchState
	 * beneath it. Any other layout fails the cast or the pop. Both states are replaced by a single
	 * new launch state that reuses the same plan.
	 */
	public State transition(ConfigureInstallationTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		states.pop(); //pop the installation setup state
		BlueprintLaunchState previousState= (BlueprintLaunchState)states.peek();
		states.pop();	//pop the previous blueprint lauch state
		LauncherProvisioningPlan plan= previousState.getPlan();
		// Directories marked as fixed on the plan keep their values, and the directories entered
		// in the transition are ignored for them.
		if(!plan.isCacheDirFixed())
			plan.setCacheDir(new File(transition.getCacheDirectory()));
		if(!plan.isInstallDirFixed())	
			plan.setInstallDir(new File(transition.getInstallDirectory()));
		BlueprintLaunchState newState= new BlueprintLaunchState(this, getUser(previousState.getBlueprint()), plan);
		addToStates(newState);
		return newState;
	}
	
	public State transition(LoadCatalogTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		ILoadCatalogDelegate delegate= transition.getLoadCatalogDelegate();

		try {
			delegate.perform(monitor);
		} catch (Exception ex) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,"com.privavik.pulse2.client.common.exec","Unable to load catalog",ex));
		}
		
		// The update site cache is synced only after the catalog loaded successfully. A failed
		// load throws before reaching this line.
		UpdateSiteCacheServices.syncWithServer(transition.getBlueprint());
	
		State nextState= delegate.getNextState(this);
		addToStates(nextState);
		return nextState;
	}
	
	/**
	 * Requires a completed login, because loginResponse is dereferenced here. This method always
	 * returns null and pushes no state.
	 */
	public State transition(LoadApplicationDelegateTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		IPulseApplicationDelegate delegate = transition.getApplicationDelegate();
		try {
			delegate.prepareApplication(this.loginResponse.getUser().getId(), monitor);
		}
		catch(Exception ex) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,"com.privavik.pulse2.client.common.exec","Unable to prepare delegated application",ex));
		}
		
		return null;
	}
	
	/**
	 * Tries to get past the credentials screen without user input, using the current session if
	 * there is one, otherwise the stored email and password. On success the credentials state is
	 * removed from the stack, so going back skips it. On any of the caught failures the same state
	 * is returned so the user can enter credentials manually.
	 */
	private State implicitTransition(CredentialsEntryState state, IProgressMonitor monitor) {
		SubMonitor subMonitor= SubMonitor.convert(monitor);
		subMonitor.beginTask("Authenticating...", 100);
		
		AbstractTransition transition = null;
		
		if(hasSession()) {
			transition= state.viaSession();
		}
		else {
			AuthenticateTransition authenticate = state.viaAuthenticate();
			authenticate.setPassword(localEnvironment.getPassword());
			SessionServices.setUsername(localEnvironment.getEmailAddress());
			authenticate.setEmailAddress(localEnvironment.getEmailAddress());
			// Keeps the stored credentials saved, since the authenticate transition clears them
			// when this flag is false.
			authenticate.setSaveCredentials(true);
			transition= authenticate;
		}
		
		try {
			State newState = transition.transition(subMonitor);
			state.markImplicit();
			states.remove(state);
			return newState;
		} catch (TransitionFailedException e) {
			return state;
		} catch (ProvisioningPlanningException e) {
			return state;
		} catch (BadUpdateSiteException e) {
			return state;
		} finally {
			subMonitor.done();
		}
	}
	
	private State implicitTransition(UpdateBlueprintAcceptanceState state, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		return state.viaAcceptUpdates().transition(monitor);
	}
	
	/**
	 * Accepts every offered update without asking.
	 */
	private State implicitTransition(UpdateSoftwareAcceptanceState state, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		AcceptSoftwareUpdatesTransition transition= state.viaAcceptUpdates();
		transition.setAcceptedUpdates(state.getSoftwareUpdates());
		return transition.transition(monitor);
	}
	
	/**
	 * Pops the current state and returns the one below it, which stays on the stack. With only one
	 * state on the stack, peek throws EmptyStackException. Returning to any pre-login state
	 * discards the login response.
	 */
	public State transition(GoBackTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		states.pop();
		State nextState= states.peek();
		
		if(isBeforeLogin(nextState))  {
			resetState();
		}
		
		return nextState;
	}
	
	private void resetState() {
		setLoginResponse(null, null);
	}
	
	private boolean isBeforeLogin(State nextState) {
		return nextState instanceof CredentialsEntryState
				|| nextState instanceof InstallationSetupState
				|| nextState instanceof WelcomeState
				|| nextState instanceof InitialState;
				
	}

	public State transition(RegisterTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		SubMonitor subMonitor= SubMonitor.convert(monitor);
		subMonitor.beginTask("Registering new user...", 100);
		
		String password = transition.getPassword();
		
		try {
			Set emails = transition.getAdditionalEmailAddresses();
			
			LoginResponse loginResponse= launcherServices.register(transition.getEmailAddress(), emails, transition.getDisplayName(), password, invite, subMonitor.newChild(50));
			if(!loginResponse.getStatus().isOK())
				throw new TransitionFailedException(loginResponse.getStatus());
			localEnvironment.setLastLoginUserId(loginResponse.getUser().getId());
			localEnvironment.setAnonymous(false);
			
			// Clears the anonymous profile list now that the user is registered.
			ControlPropertiesService.setProperty("anonymous.myprofiles", null);
			
			setLoginResponse(loginResponse, transition.getEmailAddress());
		}
		catch(CoreException ex) {
			throw new TransitionFailedException(ex.getStatus());
		}
		catch (Throwable ex) {
			throw new TransitionFailedException(CommonExecActivator.createErrorStatus(ex));
		}
		
		setLastLoginApproach(LastLoginApproach.REGISTERED);

		String username = transition.getEmailAddress();
		localEnvironment.setLastLoginDigest(username, password);
		
		// Unlike authentication, there is no else branch here, so credentials saved earlier stay
		// stored when saving is not requested.
		if(transition.isSaveCredentials()) {
			localEnvironment.setEmailAddress(username);
			
			localEnvironment.setPassword(password);
		}
		
		if(acceptInviteDelegate != null) {
			acceptInviteDelegate.userChanged(getLoginResponse().getUser());
		}
		
		return transitionToPostLoginState(subMonitor.newChild(50));
	}
	
	/**
	 * Unlike the other transitions, the new state is returned without being pushed onto states.
	 */
	public State transition(SelectBlueprintTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		BlueprintResolvingState newState= new BlueprintResolvingState(this, transition.getSelectedBlueprint(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE);
		if(transition.isOffline())
			newState.setOffline(true);
		return newState;
	}

	public State transition(StartAddRemoveSoftwareTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		// This runs before the condition check, so the count is reset even when that check throws.
		LicenseBinding.restartLicenseCount();
		checkTransitionConditions(transition);
		
		ClientBlueprint stub= transition.getBlueprint();
		return new LoadingCatalogState(this, new AddRemoveSoftwareLoadDelegate(stub), stub);
	}
	
	public State transition(DisconnectedSelectBlueprintTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		LauncherProvisioningPlan plan = newUnresolvedPlan(LauncherOperation.LAUNCH, transition.getSelectedBlueprint());
		// No user is available offline, so the launch state gets null and an unresolved plan.
		BlueprintLaunchState nextState = new BlueprintLaunchState(this, null, plan);
		addToStates(nextState);
		return nextState;
	}

	/**
	 * Returns the state that blocks the launch for freelance enablement, or null when nothing
	 * blocks it. The checks run in order: the private-label flag, the blueprint bypass property,
	 * and the absence of a FREELANCE requirement each return null.
	 */
	private State checkForRequiredEnablements(ClientBlueprint blueprint, FreelanceRequiredReason reason, boolean fromStartup, IAcceptedProfileChanges acceptedProfileUpdate) throws CoreException {		
		if(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), Boolean.FALSE))
			return null;
		
		ClientBlueprintProperties props= blueprint.getMergedRequirement(ClientBlueprintProperties.class);
		if(props != null && "true".equals(props.getProperty("com.privavik.pulse.common.bypass.freelance.enforcement")))
			return null;

		ClientBlueprintEnablements enablements=	blueprint.getMergedRequirement(ClientBlueprintEnablements.class);
		if(enablements == null)
			return null;
		
		Set<UserEnablementType> required = enablements.getRequiredEnablements();
		if(required.isEmpty())
			return null;
		if(!required.contains(UserEnablementType.FREELANCE))
			return null;

		// Users whose freelance state is ACTIVE or PRIVATELABEL are never gated.
		if(clientUser != null && (FreelanceState.ACTIVE == clientUser.isFreelance() || FreelanceState.PRIVATELABEL == clientUser.isFreelance()))
			return null;
		
		LauncherUserEnablement userEnablement = getUser(blueprint).getEnablement(UserEnablementType.FREELANCE);
		if(userEnablement == null) {
			//instance cannot change enablements
			if(blueprint.isThisInstance())
				return null;
			
			FreelanceEnablementRequiredState nextState = new FreelanceEnablementRequiredState(this, blueprint, fromStartup, acceptedProfileUpdate, reason);
			addToStates(nextState);
			return nextState;
		}
		else {
			// Both dates are compared with server time rather than local time. Expiry is checked
			// before the warning date, so an expired enablement never shows only a warning.
			if(userEnablement.getExpiresOn().before(TimeServices.getServerTime())) {
				FreelanceEnablementExpiredState nextState = new FreelanceEnablementExpiredState(this, blueprint, userEnablement);
				addToStates(nextState);
				return nextState;
			}
			if(userEnablement.getWarnOn().before(TimeServices.getServerTime())) {
				FreelanceEnablementExpirationWarningState nextState = new FreelanceEnablementExpirationWarningState(this, blueprint, userEnablement, fromStartup, acceptedProfileUpdate, reason);
				addToStates(nextState);
				return nextState;
			}
		}
		
		return null;
	}

	/**
	 * Returns null when there are no updates. The acceptance state is pushed even when it is
	 * auto-accepted right away.
	 */
	private State checkForSoftwareUpdates(IProgressMonitor monitor, ClientBlueprint blueprint) throws TransitionFailedException, ProvisioningPlanningException {
		Set softwareUpdates;
		
		try {
			softwareUpdates = getSoftwareUpdates(blueprint, monitor);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		
		if(!softwareUpdates.isEmpty()) {
			UpdateSoftwareAcceptanceState nextState = new UpdateSoftwareAcceptanceState(this, blueprint, softwareUpdates);
			addToStates(nextState);
			//auto accept now if update confirmation is skipped
			if(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.skip.update.confirmation", getPropertyScope(), Boolean.FALSE))
				return implicitTransition(nextState, monitor);
			else
				return nextState;
		}
		
		return null;
	}

	/**
	 * A user who has never logged in gets a short-running start, even if credentials happen to be
	 * saved.
	 */
	public boolean isLongRunning(StartSelectInstallLaunchTransition transition) {
		if(localEnvironment.getLastLoginApproach()==LastLoginApproach.NEVER)
			return false;
		return localEnvironment.hasSavedCredentials();
	}
	
	public boolean isLongRunning(ConfigureInstallationTransition transition) {
		return localEnvironment.hasSavedCredentials();
	}
	
	public boolean isLongRunning(AcknowledgeWelcomeTransition transition) {
		return localEnvironment.hasSavedCredentials();
	}

	private LastLoginApproach getLastLoginApproach() {
		return getActualLastLoginApproach(localEnvironment.getLastLoginApproach());
	}

	/**
	 * Maps a stored approach to the one to use now. If external authentication is enabled, the
	 * result is always EXTERNAL_AUTH. Otherwise ANONYMOUS becomes BRANDED_RELOGIN when an
	 * associated blueprint is set, and REGISTERED stays REGISTERED either way. For example,
	 * ANONYMOUS with an associated blueprint maps to BRANDED_RELOGIN.
	 */
	private LastLoginApproach getActualLastLoginApproach(LastLoginApproach stored) {
		//external login anytime external authentication is enabled
		if(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), Boolean.FALSE))
			return LastLoginApproach.EXTERNAL_AUTH;
		
		//an anonymous login on an instance with an associated blueprint becomes a branded relogin
		switch(stored) {
		case ANONYMOUS:
			if(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.associated.blueprint", scope, null) == null) {
				return stored;
			}
			else {
				return LastLoginApproach.BRANDED_RELOGIN;
			}
			
		case NEVER:
			return stored;
			
		case REGISTERED:
			if(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.associated.blueprint", scope, null) == null) {
				return LastLoginApproach.REGISTERED;
			}
			else {
				return stored;
			}
			
		default:
			return stored;
		}
	}

	/**
	 * The value is mapped before it is stored and mapped again when read back through
	 * getLastLoginApproach.
	 */
	private void setLastLoginApproach(LastLoginApproach approach) {
		approach = getActualLastLoginApproach(approach);
		localEnvironment.setLastLoginApproach(approach);
	}
	
	private void setLaunchStyle(LauncherStyle launchStyle) {
		this.launcherStyle = launchStyle;
	}

}

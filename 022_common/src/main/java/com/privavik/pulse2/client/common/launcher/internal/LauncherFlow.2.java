package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILauncherUserAware;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.LauncherUserEnablement;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.ChooseTargetEnvironmentState;
import com.privavik.pulse2.client.common.launcher.state.ConfirmCoordinatedBlueprintUpdateState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.DisconnectedBlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.EOLState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementExpirationWarningState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementRequiredState;
import com.privavik.pulse2.client.common.launcher.state.LicensesAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.LoadingApplicationDelegateState;
import com.privavik.pulse2.client.common.launcher.state.LoadingExplorerState;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.launcher.transition.AcceptLicensesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeEnablementExpirationTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartExploreLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartSelectInstallLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartTrialFreelanceEnablementTransition;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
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
import org.eclipse.maynstall.client.core.MaynstallActionServices;

public class LauncherFlow {
	
	/**
	 * Chooses which state transitionToPostLoginState builds after login. Only the styles with a
	 * case in that switch produce a state; the others end in IllegalStateException.
	 */
	private enum LauncherStyle {
		SELECT_INSTALL,
		DIRECT_INSTALL,
		EXPLORE,
		UNINSTALL,
		PRESELECTED_CHANGES,
		
		ACCEPT_INVITE, INVITE_OTHERS, TEAM_OF_ONE,
		}
	
	private final ILocalEnvironment localEnvironment;
	
	private final ILauncherServices launcherServices;
	
	private Stack<State> states;
	
	private LoginResponse loginResponse;
	
	private P2Bridge p2Bridge;
	
	protected String directLaunchBlueprintID;
	
	private PropertyScope scope;
	
	private IPulseApplicationDelegate delegatedApplication;
	
	ClientInvitation invite;
	
	/**
	 * When set, this operation drives INVITE_OTHERS and TEAM_OF_ONE and replaces blueprint
	 * resolution after the freelance transitions.
	 */
	private BackgroundableOperation contributedPostValidationOperation;

	public State transition(StartSelectInstallLaunchTransition t, IProgressMonitor monitor) throws TransitionFailedException {
		  // Resets the license count before any other step of a new launch.
		  LicenseBinding.restartLicenseCount();
		
		checkTransitionConditions(t);
		
		setLaunchStyle(LauncherStyle.SELECT_INSTALL);
		
		// we may need to accept a first login ...
		State s = checkForFirstLogin();
		if (s != null) {
			return s;
		}
		
		return createStandardCredentialsEntryState(monitor);
	}
	
	public State transition(StartExploreLaunchTransition t, IProgressMonitor monitor) throws TransitionFailedException {
	  LicenseBinding.restartLicenseCount();
		
		// Offline explore skips the transition checks, the launch style and the login. It offers
		// only blueprints already installed locally.
		if (t.isOffline()) {
			Set<ClientBlueprint> potentials = ClientBlueprintServices.getAllInstalledBlueprints();
			DisconnectedBlueprintSelectionState disconnectedBlueprintSelectionState = new DisconnectedBlueprintSelectionState(this, potentials);
			addToStates(disconnectedBlueprintSelectionState);
			return disconnectedBlueprintSelectionState;
		}

		
		checkTransitionConditions(t);
		
		setLaunchStyle(LauncherStyle.EXPLORE);
		
		// Read after login. An ID starting with "rb-" triggers adding the server's initial
		// software to an uninstalled blueprint.
		directLaunchBlueprintID = t.getProfileID();
		
		// we may need to accept a first login ...
		State s = checkForFirstLogin();
		if (s != null) {
			return s;
		}
		
		return createStandardCredentialsEntryState(monitor);						
	} 
	
	public State transition(StartTrialFreelanceEnablementTransition t, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
		checkTransitionConditions(t);
		
		SubMonitor finalMonitor = SubMonitor.convert(monitor);

		// The label is configurable, falls back to "freelance team edition", and is reused in the
		// progress and error texts.
		String lowerCaseFreelanceLabel = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.freelance.lowercase.label", getPropertyScope(), "freelance team edition");
		finalMonitor.beginTask("Starting trial " + lowerCaseFreelanceLabel + " account...", 100);
		
		FreelanceEnablementRequiredState fers = (FreelanceEnablementRequiredState) getCurrentState();
		try {
			// The current state must be a FreelanceEnablementRequiredState, otherwise the cast
			// fails. A response without a FREELANCE enablement means no trial was granted.
			LauncherUserEnablement freelanceEnablement = launcherServices.startTrialEnablement(getUser(((FreelanceEnablementRequiredState) getCurrentState()).getBlueprint()), fers.getRequiredEnablementType()).getEnablement(UserEnablementType.FREELANCE);
			if (freelanceEnablement == null) {
				throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Pulse could not initiate a trial " + lowerCaseFreelanceLabel + " account for your user."));
			}
			
			// Expiry is judged against server time, so the local clock does not decide whether the
			// trial is usable.
			if (TimeServices.getServerTime().after(freelanceEnablement.getExpiresOn())) {
				throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Your trial " + lowerCaseFreelanceLabel + " account has expired."));
			}
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}		
		
		// A contributed post-validation operation takes precedence. The blueprint is then not
		// resolved here, and the operation's state is pushed and returned instead.
		if (contributedPostValidationOperation != null) {
			PerformBackgroundableOperationState pboState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
			addToStates(pboState);
			return pboState;
		}

		return finishResolveBlueprint(fers.getBlueprint(), null, true, t.isOffline(), t.getAcceptedChanges(), false, null, finalMonitor);
	}

	
	/**
	 * Builds a plan whose install target depends on whether the blueprint is already installed.
	 * Without a user, the last login user ID stands in for locating an existing install.
	 */
	public LauncherProvisioningPlan newUnresolvedPlan(LauncherOperation launcherOperation, ClientBlueprint blueprint) {
		LauncherUser launcherUser=getUser(blueprint);
		
		File installTarget = null;
		if (blueprint.isInstalled()) {
			installTarget = P2Bridge.getInstallDirectory(launcherUser == null ? localEnvironment.getLastLoginUserId().intValue() : launcherUser.getId(), blueprint);
		} else {
			String profileInstallLocation = null;
			// The override is read only when some scope in the hierarchy defines it. Otherwise the
			// default profile directory is used.
			if (DelegatingPropertyService.getInstance().isDefinedInScopeHierarchy("com.privavik.pulse.installer.profile.installation.directory.override", scope)) {
				profileInstallLocation = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.profile.installation.directory.override", scope, null);
			}
			
			File parsedTarget = null;
			if (profileInstallLocation != null) {
				// Backslashes become forward slashes and one trailing slash is stripped. For
				// example, "$privavik_dir$/Eclipse/" becomes "$privavik_dir$/Eclipse", which
				// resolves to the base directory plus "Eclipse".
				String normalizedPath = profileInstallLocation.replace('\\', '/');
				if (normalizedPath.endsWith("/")) {
					normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
				}
				// Only the $privavik_dir$ token is matched together with its slash. For
				// $programs_dir$ the remainder keeps its leading slash: "$programs_dir$/Eclipse"
				// leaves "/Eclipse", which File(parent, child) still resolves under the parent.
				if (normalizedPath.startsWith("$privavik_dir$/")) {
					parsedTarget = new File(PulseClientPaths.getInstance().getBaseDirectory(), normalizedPath.substring("$privavik_dir$/".length()));
				} else if (normalizedPath.startsWith("$programs_dir$")) {
					File progsDir = localEnvironment.getDefaultProfilesDirectory(blueprint);
					// On Mac the default programs directory is not used; the remainder goes under
					// /Applications, /Library or the user's Library.
					if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
						// we try to do something special for the Mac
						String remainingPath = normalizedPath.substring("$programs_dir$".length());
						File macAppPath = null;
						File macApps = new File("/Applications"); 
						// mkdirs returns true only when it actually created the directory, which
						// is then deleted again at once. When /Applications already exists the
						// call returns false and /Library is used as the base instead.
						if (macApps.mkdirs()) {
							// we could create /Applications, which means we have rights, use it
							macApps.delete();
							macAppPath = macApps;
						} else {
							File library = new File("/Library");
							macAppPath = library;
						}
						
						File f1 = new File(macAppPath, remainingPath);
						if (f1.exists()) {
							parsedTarget = f1;
						} else if (f1.mkdirs()) {
							f1.delete();
							parsedTarget = f1;
						} else {
							// we don't always have rights; revert to a user library location
							File library = new File(new File(System.getProperty("user.home"), "Library"), remainingPath);
							parsedTarget = library;
						}
					} else {
						parsedTarget = new File(progsDir, normalizedPath.substring("$programs_dir$".length()));
					}
				} else {
					parsedTarget = new File(normalizedPath);
				}
				
				// Walk up to the nearest ancestor that exists. If there is none, the override is
				// dropped and the default profile directory is used. A relative override such as
				// "Tools" has no parent at all, so it also falls back to the default.
				File parent = parsedTarget.getParentFile();
				// drill up parent tree
				while(parent != null && !parent.exists()) {
					parent = parent.getParentFile();
				}
				
				if (parent == null) {
					// no parent data exists
					parsedTarget = null;
				}
				
			}
			
			if (parsedTarget == null) {
				installTarget = localEnvironment.getDefaultProfileInstallDirectory(launcherUser, blueprint);
			} else {
				// we use a custom install dir, let's just try to do a good job placing subdirs there
				installTarget = P2Bridge.makeUniquePath(parsedTarget, launcherUser, blueprint, true, DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.macosx.coexistence.enabled", blueprint.getPropertyScope(), true));
			}
		}
		LauncherProvisioningPlan launcherProvisioningPlan = new LauncherProvisioningPlan(p2Bridge, launcherUser, null, launcherOperation, blueprint, blueprint, null, installTarget, localEnvironment.getDefaultCacheDirectory(), DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.installer.bypass.explorer.direct.install", scope, false), BrandingServices.getProductId());
		return launcherProvisioningPlan;
	}

	
	public State transition(AcknowledgeEnablementExpirationTransition t, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
		checkTransitionConditions(t);

		SubMonitor finalMonitor = SubMonitor.convert(monitor);
		finalMonitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.create.provisioning.label", new SystemOverrideScope(), "Creating provisioning plan..."), 100);
		
		// The current state must be the expiration warning state that holds the blueprint.
		FreelanceEnablementExpirationWarningState felerState = (FreelanceEnablementExpirationWarningState) getCurrentState();

		// Same precedence as for the trial transition: a contributed operation replaces blueprint
		// resolution.
		if (contributedPostValidationOperation != null) {
			PerformBackgroundableOperationState pboState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
			addToStates(pboState);
			return pboState;
		}

		return finishResolveBlueprint(felerState.getBlueprint(), null, true, t.isOffline(), t.getAcceptedChanges(), false, null, finalMonitor);
	}

	
	public State transition(AcceptLicensesTransition t, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(t);

		SubMonitor finalMonitor = SubMonitor.convert(monitor);
		finalMonitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.accepting.license.label", new SystemOverrideScope(), "Accepting licenses..."), 100);
		
		LicensesAcceptanceState licensesAcceptanceState = (LicensesAcceptanceState) getCurrentState();
		
		// If accepting fails, no state is pushed and the flow stays on the license state.
		try {
			localEnvironment.getLicenseLibrary().acceptLicenses(getUser(licensesAcceptanceState.getBlueprint()), licensesAcceptanceState.getUnacceptedLicenses());
		} catch (IOException e) {
			throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Could not set licenses accepted.", e));
		}
		
		finalMonitor.worked(50);
		
		// The next state is supplied by the transition and pushed before it is returned.
		addToStates(t.getNextState());
		return t.getNextState();
	}	

	
	private State transitionToPostLoginState(IProgressMonitor monitor) throws TransitionFailedException {
		SubMonitor finalMonitor = SubMonitor.convert(monitor);
		
		// A delegated application replaces the whole post-login flow. Its state is returned
		// without being pushed onto the stack.
		if (delegatedApplication != null) {
			return new LoadingApplicationDelegateState(this, delegatedApplication);				
		}
		finalMonitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.preparing.blueprint.label", new SystemOverrideScope(), "Preparing blueprint selection"), 100);
		
		LoginResponse response = getLoginResponse();
		
		// No login response means there is nothing to build the next state from.
		if (response == null) {
			throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Login failed: please check your connectivity and try again later"));
		}
		ClientBlueprint directLaunchBlueprint = response.getDirectLaunchBlueprint();

		// if the direct launch blueprint has the "rb-" prefix and is not installed yet,
		// add its initial software configuration to the blueprint
		
		if (directLaunchBlueprintID != null && directLaunchBlueprintID.startsWith("rb-") 
				&& directLaunchBlueprint != null && !directLaunchBlueprint.isInstalled()) {
			// we need to add stuff to the blueprint
			try {
				// A duplicate requirement is logged and skipped without stopping the loop. The
				// blueprint is persisted only when the server sent extra IDs. Any other failure is
				// logged, and the launch continues without the extras.
				Set<Integer> extraIDs = response.getDirectInitialSoftwareIds();
				if (extraIDs != null) {
					for (int extraID : extraIDs) {
						ClientBlueprintRequiredSoftware cbrs = new ClientBlueprintRequiredSoftware();
						cbrs.setCatalogSoftwareID(extraID);
						try {
							directLaunchBlueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, cbrs);
						} catch (Exception e) {
							Logger.getLogger(getClass().getName()).warning("Software " + cbrs.getCatalogSoftwareID() + " already exists as initial extra software");
						}
					}
					// save the blueprint
					directLaunchBlueprint.persist(finalMonitor.newChild(5));
				}
			} catch (Exception e) {
				Logger.getLogger(LauncherFlow.class.getName()).log(Level.SEVERE, "Could not add initial extra software to blueprint: " + (directLaunchBlueprint != null ? directLaunchBlueprint.getPrimaryID() : directLaunchBlueprintID), e);
			}
		}
		// The invitation is updated only when the server returned a blueprint for it.
		if (invite != null && response.getInviteBlueprint() != null) {
			invite.setBlueprintToInstall(response.getInviteBlueprint());
		}
				
		State s = null;
		
		switch(getLauncherStyle()) {
		case SELECT_INSTALL:
			Set<ClientBlueprint> potentials = ClientBlueprintServices.getClientBlueprints(response.getUser().getId(), new NullProgressMonitor());
			s = new BlueprintSelectionState(this, potentials, response.getServerTimeOffset());
			break;
			
		case DIRECT_INSTALL:
			s = new BlueprintResolvingState(this, directLaunchBlueprint, FreelanceRequiredReason.LAUNCH_SHARED_PROFILE);
			break;
			
		case EXPLORE:
			if (DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.explorer.disable.access", scope, false)) {
				throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Direct access to the explorer has been administratively disabled"));
			}
			
			// The system property is checked before any EOL test. When it is set, it also records
			// "_eol_allow" in the install session and always loads the explorer.
			boolean pastEOLButWithPaidExtendedUpdates = "true".equals(System.getProperty("com.privavik.pulse.allow.eol.access"));
			
			// Past EOL, the explorer still loads during the paid extension period. Only past EOL
			// without extension yields the EOL state.
			boolean extendedAccess = isEOLPaidExtensionTime();
			boolean pastEOL = isNowEOLed();
		
			if (pastEOLButWithPaidExtendedUpdates) {
				MaynstallActionServices.getInstance().getSession().put("_eol_allow", "true");
				
				s = new LoadingExplorerState(this, new ExplorerLoadDelegate(getUser(directLaunchBlueprint), response.getInitialRealmId(), response.getDirectLaunchBlueprint()));
				
			} else if (pastEOL && extendedAccess) {
				s = new LoadingExplorerState(this, new ExplorerLoadDelegate(getUser(directLaunchBlueprint), response.getInitialRealmId(), response.getDirectLaunchBlueprint()));
			} else if (pastEOL) {
				s = new EOLState(this, response.getInitialRealmId(), response.getDirectLaunchBlueprint());
			} else {
				s = new LoadingExplorerState(this, new ExplorerLoadDelegate(getUser(directLaunchBlueprint), response.getInitialRealmId(), response.getDirectLaunchBlueprint()));
			}
			
			break;
			
		case ACCEPT_INVITE:
			s = transitionToPostLoginAcceptState(monitor);
			break;
			
		// Expects the top of the stack to be a CredentialsEntryState holding the picked blueprint.
		// This case and TEAM_OF_ONE return directly, so they skip the target-environment and
		// coordinated-update checks below.
		case INVITE_OTHERS: {
			// normal provisioning operation, now also resolve post-validation operation to do the invitation of co-users
			ClientBlueprint pickedBlueprint =  ((CredentialsEntryState) states.peek()).getBlueprint();
			
			LauncherUser blueprintOwner = getUser(pickedBlueprint);
			
			if (contributedPostValidationOperation instanceof ILauncherUserAware) {
				((ILauncherUserAware) contributedPostValidationOperation).setLauncherUser(blueprintOwner);
			}
			
			LauncherUserEnablement freelanceEnablement = getLoginResponse().getUser().getEnablement(UserEnablementType.FREELANCE);
			
			// A missing enablement or one already past its expiry, measured against the local
			// clock, sends the user into the freelance flow. If checkFreelance returns null, the
			// invitation operation runs as normal.
			if (freelanceEnablement == null || freelanceEnablement.getExpiresOn().before(new Date())) {
				// drop into freelance licensing flow
				State state = checkFreelance(pickedBlueprint, FreelanceRequiredReason.INVITE_OTHERS, true, null);					
				if (state != null) {
					return state;
				}
			}

			PerformBackgroundableOperationState pboState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
			addToStates(pboState);
			return pboState;
		}
			
		case TEAM_OF_ONE: {
			
			// TEAM_OF_ONE cannot proceed without an operation to run.
			if (contributedPostValidationOperation == null) {
				throw new IllegalArgumentException("Must specify a contributed post validation operation");
			}

			if (contributedPostValidationOperation instanceof ILauncherUserAware) {
				((ILauncherUserAware) contributedPostValidationOperation).setLauncherUser(loginResponse.getUser());
			}
			
			PerformBackgroundableOperationState pboState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
			addToStates(pboState);
			return pboState;
		}
		}
		
		// Applies only to the direct-install state when the blueprint has no target environment
		// yet. With exactly one choice it is set silently. With several choices, a chooser state
		// wraps s. With none, s continues and no target is set.
		if (s instanceof BlueprintResolvingState && directLaunchBlueprint != null && directLaunchBlueprint.getTargetEnvironment() == null) {

			List<EnvironmentChoice> environmentChoices = PlatformServices.getInstance().getEnvironmentChoices(directLaunchBlueprint, scope);
			if (environmentChoices.size() == 1) {
				directLaunchBlueprint.setTargetEnvironment(environmentChoices.get(0).getTarget());
			} else if (!environmentChoices.isEmpty()) {
				State chooseTargetEnvironmentState = new ChooseTargetEnvironmentState(this, directLaunchBlueprint, environmentChoices, s);
				s = chooseTargetEnvironmentState;
				addToStates(chooseTargetEnvironmentState);
			}			
		}
		
		// A coordinated-update confirmation wraps s and is pushed. A null or empty set lets s
		// through unchanged. s itself is not pushed here; only the wrapper states above are added
		// to the stack.
		if (s != null) {
			// check for coordinated updates before blindly transitioning to the next state
			Set<ClientBlueprint> clientBlueprintsNeedingUpdate = checkForBlueprintsNeedingCoordinatedUpdate();
			if (clientBlueprintsNeedingUpdate != null && !clientBlueprintsNeedingUpdate.isEmpty()) {
				ConfirmCoordinatedBlueprintUpdateState confirmCoordinatedBlueprintUpdateState = new ConfirmCoordinatedBlueprintUpdateState(this, clientBlueprintsNeedingUpdate, s);
				addToStates(confirmCoordinatedBlueprintUpdateState);
				return confirmCoordinatedBlueprintUpdateState;
			}
			return s;
		}
		
		// Reached for UNINSTALL and PRESELECTED_CHANGES, which no case handles, or when the
		// accept-invite path yields no state.
		throw new IllegalStateException("Missing case statement for launch style: " + getLauncherStyle());
	}

}

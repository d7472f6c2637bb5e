package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.exec.LaunchService;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.NullLaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUserEnablement;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.AcceptTeamOfOneState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.ChooseTargetEnvironmentState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementExpirationWarningState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementExpiredState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementRequiredState;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.launcher.state.ReplaceBlueprintState;
import com.privavik.pulse2.client.common.launcher.state.SpawnNewInstallState;
import com.privavik.pulse2.client.common.launcher.transition.AcceptDeclinedUpgradesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeInviteTransition;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;
import com.privavik.pulse2.client.common.launcher.transition.ChosenTargetEnvironmentTransition;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoToStateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ReplaceBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.SpawnNewInstallTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDelegatedApplicationTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartInviteOthersTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartTeamOfOneTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.FreelanceState;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

/**
 * Drives the launcher as a stack of State objects. Each transition overload checks its
 * preconditions, builds the next state and usually pushes it, and the stack is what going back
 * walks through.
 */
public class LauncherFlow {
	
	private final ILocalEnvironment localEnvironment;
	private final Map<String,String> properties;
	private Stack<State> states;
	private PropertyScope scope;
	
	private IPulseApplicationDelegate delegatedApplication;
	private IBackgroundableOperationAware backgroundableAware;
	
	/**
	 * Invite being processed. Invite transitions use it without a null check.
	 */
	ClientInvitation invite;
	
	private BackgroundableOperation contributedPostValidationOperation;
	private ClientUser clientUser;
	IAcceptInviteDelete acceptInviteDelegate;
	
	public PropertyScope getPropertyScope() {
		return scope;
	}
	
	private enum LauncherStyle {
		SELECT_INSTALL, 
		DIRECT_INSTALL, 
		EXPLORE, 
		UNINSTALL, 
		PRESELECTED_CHANGES,
		ACCEPT_INVITE,
		INVITE_OTHERS,
		TEAM_OF_ONE
	};
	
	/**
	 * Logs in with the invite's credentials if it carries them, otherwise
	 * returns a credentials entry state for the invite.
	 */
	private State transitionAcceptInvite(IProgressMonitor monitor) throws TransitionFailedException {
		
		// Invite credentials go into the session under "_credentials" before the session login is
		// attempted.
		if (invite.hasCredentials()) {
			// automatically attempt to login
			MaynstallActionServices.getInstance().getSession().put(
					"_credentials", invite.getCredentials());
			
			return transitionLoginViaSession(monitor);
		} else {
			// need to prompt
			LastLoginApproach approach = null;
			
			// Registered invitees are prompted to log in; everyone else is prompted to register.
			if (invite.isInviteeRegisteredUser()) {
				approach = LastLoginApproach.INVITE_LOGIN;
			} else {
				approach = LastLoginApproach.INVITE_REGISTER;
			}
			
			CredentialsEntryState clientLogin = new CredentialsEntryState(this, approach, CredentialsEntryState.CredentialsEntryMode.ACCEPT_INVITE);
			clientLogin.setInvite(invite);
			return clientLogin;
		}
	}
	
	/**
	 * Once a user has logged in (with acceptance) of an invite, this method
	 * transitions to the next state based on what should happen with
	 * the invite (install or replace). 
	 */
	private State transitionToPostLoginAcceptState(IProgressMonitor monitor) {
		
		State nextState = null;
		
		// An action matching neither case leaves the next state null.
		switch(invite.getAction()) {
		case INSTALL:
			nextState = transitionForNewInstall();
			
			break;
		case REPLACE:
			nextState = new ReplaceBlueprintState(this, invite);
			
			break;
		}
		
		return nextState;
	}
	
	/**
	 * Once a user has logged in (with acceptance) of an invite and a new install is requested by the user, this method
	 * resolves to the next state.
	 */
	private State transitionForNewInstall() {
		
		// A running target configuration always hands off to a separate installer.
		if (invite.isRunningTargetCfg()) {
			// spawn a separate installer
			
			return new SpawnNewInstallState(this);
		}
		
		// When a delegate is set, the install is done by the delegate in a background job instead
		// of by blueprint resolution here.
		if (acceptInviteDelegate != null) {
			// the delegate performs the install
			BackgroundableOperation operation = new BackgroundableOperation(invite.getBlueprintToInstall(), "Preparing to install...", "Please wait; preparing installation.", getPropertyScope(), null, null) {
				@Override
				public IStatus run(IProgressMonitor monitor) {
					// Four units, one per worked(1) call. The sleeps add about 1.25 s of visible
					// progress in total.
					monitor.beginTask("Preparing to install your new software...", 4);
					
					try {
						// short pauses between progress steps
						Thread.sleep(250);
						monitor.worked(1);
						Thread.sleep(250);
						monitor.worked(1);
						Thread.sleep(250);
					} catch(InterruptedException ie) {}
					
					// launch the blueprint in a background job
					Job job = new Job("Installing profile") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							acceptInviteDelegate.launchBlueprint(invite.getBlueprintToInstall());	
							return Status.OK_STATUS;
						}};
					job.setSystem(true);
					job.schedule();
					
					// short pauses between progress steps
					try {
						monitor.worked(1);
						Thread.sleep(250);
						monitor.worked(1);
						Thread.sleep(250);
					} catch(InterruptedException ie) {}
					
					monitor.done();
					
					return Status.OK_STATUS;
				}
			};
			
			PerformBackgroundableOperationState nextState = new PerformBackgroundableOperationState(this, operation, null);
			
			addToStates(nextState);
			return nextState;
		}
		
		// launch directly if the blueprint is already installed
		
		if (invite.getBlueprintToInstall().isInstalled()) {
			BackgroundableOperation operation = new BackgroundableOperation(invite.getBlueprintToInstall(), "Preparing to launch...", "Please wait; preparing to launch.", getPropertyScope(), null, null) {
				@Override
				public IStatus run(IProgressMonitor monitor) {
					SubMonitor subMonitor =
						      SubMonitor.convert(monitor, "Preparing to launch your software...", 3);
					
					try {
						Thread.sleep(250);
						subMonitor.worked(1);
						Thread.sleep(250);
						subMonitor.worked(1);
					} catch(InterruptedException ie) {}
					
					try {
						LaunchService.directLaunch(blueprint, blueprint.getPrimaryID(), new NullLaunchProgressMonitor());
					} catch(Exception e) {
						// A launch failure is reported as an ERROR status from the operation, not
						// thrown.
						return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Unable to launch the requested profile", e);
					}
					
					subMonitor.done();
					
					return Status.OK_STATUS;
				}
			};
			
			PerformBackgroundableOperationState backgroundOperation = new PerformBackgroundableOperationState(this, operation, null);
			addToStates(backgroundOperation);
			return backgroundOperation;
		}
		
		// requires target environment changes?
		BlueprintResolvingState resolvingState = new BlueprintResolvingState(this, invite.getBlueprintToInstall(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE);
		
		// The target environment is only chosen here when the blueprint has none yet.
		if (resolvingState instanceof BlueprintResolvingState) {
			if (invite.getBlueprintToInstall() != null && invite.getBlueprintToInstall().getTargetEnvironment() == null) {
				// check to see if user has multiple options for target env
				List<EnvironmentChoice> choices = PlatformServices.getInstance().getEnvironmentChoices(invite.getBlueprintToInstall(), this.scope);
				// Exactly one choice is applied without prompting. No choices goes on to resolving
				// with the target left unset. Several choices prompt the user, and the resolving
				// state is handed over as the state to continue with once a target is picked.
				if (choices.size() == 1) {
					// no need to prompt user, just move on to current state
					invite.getBlueprintToInstall().setTargetEnvironment(choices.get(0).getTarget());
					
					return resolvingState; 
				} else if (choices.isEmpty()) {
					// no choices to offer
					return resolvingState;
				}
				
				ChooseTargetEnvironmentState targetEnvironmentState = new ChooseTargetEnvironmentState(this, invite.getBlueprintToInstall(), choices, resolvingState);
				addToStates(targetEnvironmentState);
				
				return targetEnvironmentState;
			}
		}
		
		return resolvingState;
	}
	
	public State transition(AcknowledgeInviteTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		// The chosen action is recorded first so the later post-login step can switch on it.
		invite.setAction(transition.getAction());

		// do we need to spawn a new install?
		if (invite.isRunningTargetCfg()) {
			SpawnNewInstallState targetState = new SpawnNewInstallState(this);
			addToStates(targetState);
			return targetState;
		}
		
		State postLoginState = transitionAcceptInvite(monitor);
		addToStates(postLoginState);
		
		return postLoginState;
	}
	
	public State transition(SpawnNewInstallTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		String inviteID = invite.getInviteID();
		
		// Spawning a new install needs the launcher base directory to exist.
		if (PulseClientPaths.getInstance().getActualLauncherBaseDirectory().exists()) {
			
			Properties data = new SortedProperties();	
			data.setProperty("invite.id", inviteID);
			data.setProperty("has.shown.welcome", Boolean.toString(true));
			data.setProperty("wizard.x", Integer.toString(transition.getWizardX()));
			data.setProperty("wizard.y", Integer.toString(transition.getWizardY()));
			data.setProperty("wizard.width", Integer.toString(transition.getWizardWidth()));
			data.setProperty("wizard.height", Integer.toString(transition.getWizardHeight()));
			
			String launcherDirectory = PulseClientPaths.getInstance().getActualLauncherBaseDirectory().getAbsolutePath() + File.separator;
			String inviteDataPath = launcherDirectory + "accept-invite.properties";
			
			OutputStream inviteFileOutput = null;
			
			try {
				// The data file must exist before the process starts, because the spawned launcher
				// is given its path through -inviteFile.
				inviteFileOutput = new FileOutputStream(inviteDataPath);
				data.store(inviteFileOutput, null);
			} catch(Exception e) {
				IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not write out data file for install process", e);
				throw new TransitionFailedException(status);
			} finally {
				// A failure to close also fails the transition, even when the store itself
				// succeeded.
				if (null != inviteFileOutput)
					try {
						inviteFileOutput.close();
					} catch(IOException e) {
						IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Error closing invite data file output stream", e);
						throw new TransitionFailedException(status);
					}
			}
			
			String osgiOS = System.getProperty("osgi.os");
			List<String> execParams = new ArrayList<String>();
			
			String launchExecutable = launcherDirectory + "pulse-explorer";
			
			// Choosing the executable is a substring test on osgi.os: "win" adds ".exe", and "mac"
			// points inside the .app bundle at Contents/MacOS/pulse-explorer.
			if (osgiOS.indexOf("win") > -1)
				launchExecutable += ".exe";
			
			if (osgiOS.indexOf("mac") > -1)
				launchExecutable += ".app/Contents/MacOS/pulse-explorer";
			
			execParams.add(launchExecutable);
			execParams.add("-nl");
			execParams.add(System.getProperty("osgi.nl"));
			
			execParams.add("-inviteID");
			execParams.add(inviteID);
			execParams.add("-inviteFile");
			execParams.add(inviteDataPath);
			
			if (osgiOS.indexOf("mac") > -1) {
				execParams.add("-vmargs");
				execParams.add("-Dorg.eclipse.swt.internal.carbon.smallFonts");
			}
			
			try {
				ProcessBuilder exec = new ProcessBuilder(execParams);
				exec.directory(PulseClientPaths.getInstance().getActualLauncherBaseDirectory());
				
				if (osgiOS.indexOf("win") > -1) {
					// strip leading Path entries that point into the current Java home
					String rootJavaPath = System.getProperty("java.home").replace('\\', '/');
					String windowsPathVariable = exec.environment().get("Path");
					// Each pass drops the first Path entry up to and including the first
					// separator, as long as the entry starts with the Java home. Both sides use
					// forward slashes, so backslash and slash spellings match. For example, with
					// java.home "C:/jre", the value "C:\jre\bin;C:\tools" becomes "C:\tools".
					while (windowsPathVariable.replace('\\', '/').startsWith(rootJavaPath)) {
						windowsPathVariable = windowsPathVariable.substring(windowsPathVariable.indexOf(File.pathSeparator) +1);
					}
					
					exec.environment().put("Path", windowsPathVariable);
				}
				
				exec.start();
			} catch(IOException e) {
				IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not start the install process", e);
				throw new TransitionFailedException(status);
			}
			
			// wait up to ten seconds for the invite data file to disappear
			long timeWaiting = System.currentTimeMillis() + 10000;
			File file = new File(inviteDataPath);
			while(file.exists() && System.currentTimeMillis() <= timeWaiting) {}
			
		} else {
			// With no launcher base directory, the invite is accepted in the browser instead of
			// through a spawned install.
			try {
				BrowserServices.openURL(invite.getAcceptURL());
			} catch (MalformedURLException e) {
				// A malformed accept URL is only printed, and the transition still returns null.
				// Other I/O failures fail the transition.
				e.printStackTrace();
			} catch (IOException e) {
				IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not start the accept invite browser", e);
				throw new TransitionFailedException(status);
			}
		}
		
		// No next state is returned, whether the install was spawned or the browser was opened.
		return null;
	}
	
	public State transition(ReplaceBlueprintTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		return new BlueprintResolvingState(this, invite.getBlueprintToInstall(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE);
	}
	
	public void setPropertyScope(PropertyScope scope) {
		this.scope = scope;
	}
	
	public State transition(StartDelegatedApplicationTransition transition, IProgressMonitor monitor) {
		this.delegatedApplication = transition.getApplicationDelegate();
		
		CredentialsEntryState firstState = new CredentialsEntryState(this, this.getActualLastLoginApproach(LastLoginApproach.LOGIN_ONLY), CredentialsEntryState.CredentialsEntryMode.STANDARD);
		addToStates(firstState);
		
		// With saved credentials or an existing session, the login screen is passed through
		// implicitly. It still stays on the stack.
		if (localEnvironment.hasSavedCredentials() || this.hasSession()) {
			return implicitTransition(firstState, monitor);
		}
		
		return firstState;
	}
	
	public State transition(ChosenTargetEnvironmentTransition transition, IProgressMonitor monitor) {
		transition.getBlueprint().setTargetEnvironment(transition.getTargetEnvironment());
		// The chosen target is set on the blueprint before control returns to the state that was
		// waiting for it.
		return transition.getFinalState();
	}
	
	public State transition(AcceptDeclinedUpgradesTransition transition, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		checkTransitionConditions(transition);

		LauncherProvisioningPlan plan = transition.getPlan();
		BlueprintLaunchState launchState = new BlueprintLaunchState(this, getUser(plan.getBlueprint()), plan);
		
		// A non-null result from the license check replaces the launch state, and the launch state
		// is then not pushed.
		State proceedState = checkForUnacceptedLicenses(plan, launchState, monitor);
		
		if (proceedState != null)
			return proceedState;
		
		addToStates(launchState);
		return launchState;
	}
	
	public State transition(BackgroundableOperationTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		PerformBackgroundableOperationState backgroundState = new PerformBackgroundableOperationState(this, transition.getOperation(), transition.getOrigin());
		// The operation is tied to its state before the state is pushed.
		backgroundState.getOperation().initRestoreState(backgroundState);
		addToStates(backgroundState);
		
		return backgroundState;
	}
	
	public IBackgroundableOperationAware getBackgroundableAware() {
		return backgroundableAware;
	}
	
	public void setBackgroundableAware(IBackgroundableOperationAware backgroundableAware) {
		this.backgroundableAware = backgroundableAware;
	}
	
	public State transition(FatalErrorTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		FatalErrorState errorState;
		
		if (transition.getBackState() == null) {
			errorState = new FatalErrorState(this, transition.getBlueprint(), transition.getDetails(), null);
		} else if (!removeAllStateAfter(transition.getBackState())) {
			states.clear();
			
			GoToStateTransition goToState = new GoToStateTransition(this, transition.getOrigin(), transition.getBackState(), transition.getBlueprint());
			errorState = new FatalErrorState(this, transition.getBlueprint(), transition.getDetails(), goToState);
			// The transition and the error state refer to each other, so the origin can only be
			// set once the error state exists.
			goToState.initOrigin(errorState);
		} else {
			GoBackTransition backTransition = new GoBackTransition(this, transition.getOrigin());
			errorState = new FatalErrorState(this, transition.getBlueprint(), transition.getDetails(), backTransition);
			// Same circular link as above, this time for the step-back transition.
			backTransition.initOrigin(errorState);
		}

		addToStates(errorState);
		return errorState;
	}
	
	public State transition(GoToStateTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		// After the clear, the target state is the only entry on the stack.
		states.clear();
		addToStates(transition.getToState());
		
		return transition.getToState();
	}
	
	public State transition(StartInviteOthersTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);

		setLaunchStyle(LauncherStyle.INVITE_OTHERS);
		contributedPostValidationOperation = transition.getPostValidationOperation();
		clientUser = transition.getUser();
		
		// An anonymous user must log in before the contributed operation runs. The blueprint is
		// kept on the login state.
		if (transition.getUser().isAnonymous()) {
			// user not really logged in yet, proceed to login
			CredentialsEntryState loginState = new CredentialsEntryState(this, getLastLoginApproach(), CredentialsEntryState.CredentialsEntryMode.INVITE_OTHERS);
			loginState.setBlueprint(transition.getBlueprint());
			states.push(loginState);
			
			return loginState;
		} else if (transition.getUser().isFreelance() != FreelanceState.ACTIVE && transition.getUser().isFreelance() != FreelanceState.PRIVATELABEL) {
			State enablementFreelanceState = checkFreelance(transition.getBlueprint(), FreelanceRequiredReason.INVITE_OTHERS, true, null);
			
			if (enablementFreelanceState != null)
				return enablementFreelanceState;
		}
		
		PerformBackgroundableOperationState nextState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
		addToStates(nextState);
		return nextState;
	}
	
	/**
	 * Returns null when the user may proceed. Otherwise it returns the blocking freelance state,
	 * already pushed. Relies on clientUser being set.
	 */
	private State checkFreelance(ClientBlueprint blueprint, FreelanceRequiredReason reason, boolean provisioningRequired, IAcceptedProfileChanges changes) {
		// private label users and private label mode skip the freelance check
		if (FreelanceState.PRIVATELABEL == this.clientUser.isFreelance() || DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), false))
			return null;
		
		ClientBlueprintProperties props = (ClientBlueprintProperties)blueprint.getMergedRequirement(ClientBlueprintProperties.class);
		if (null != props) {
			// Bypass needs the property to be exactly "true"; any other value, or no properties at
			// all, keeps enforcement.
			if ("true".equals(props.getProperty("com.privavik.pulse.common.bypass.freelance.enforcement")))
				return null;
		}
		
		// check to see if user has freelance at all, otherwise 
		// we need to prompt that it is required
		LauncherUser launcherUser = getUser(blueprint);
		LauncherUserEnablement freelance = launcherUser.getEnablement(UserEnablementType.FREELANCE);
		
		// No freelance enablement at all leads to the "required" state.
		if (freelance == null) {
			FreelanceEnablementRequiredState freelanceRequiredState = new FreelanceEnablementRequiredState(this, blueprint, provisioningRequired, changes, reason);
			addToStates(freelanceRequiredState);
			return freelanceRequiredState;
		} else {
			// freelance has expired
			if (freelance.getExpiresOn().before(TimeServices.getServerTime())) {
				FreelanceEnablementExpiredState freelanceExpired = new FreelanceEnablementExpiredState(this, blueprint, freelance);
				addToStates(freelanceExpired);
				return freelanceExpired;
			}
			
			// freelance is near expiry
			if (freelance.getWarnOn().before(TimeServices.getServerTime())) {
				FreelanceEnablementExpirationWarningState freelanceWarningState = new FreelanceEnablementExpirationWarningState(this, blueprint, freelance, provisioningRequired, changes, reason);
				addToStates(freelanceWarningState);
				return freelanceWarningState;
			}
			
			// fully enabled user
			return null;
		}
	}
	
	/**
	 * The team-of-one flow starts from the acceptance state. The contributed operation is kept for
	 * after validation.
	 */
	public State transition(StartTeamOfOneTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		setLaunchStyle(LauncherStyle.TEAM_OF_ONE);
		contributedPostValidationOperation = transition.getPostValidationOperation();
		
		AcceptTeamOfOneState acceptedTeamOfOne = new AcceptTeamOfOneState(this, transition.getBlueprint(), transition.getUser());
		addToStates(acceptedTeamOfOne);
		return acceptedTeamOfOne;
	}
}

package com.privavik.pulse2.client.common.launcher.internal;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.ApplyCoordinatedBlueprintUpdateState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintDeletedAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.DisconnectedBlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.LicensesAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.UpdateSoftwareAcceptanceState;
import com.privavik.pulse2.client.common.launcher.transition.AcceptBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcceptSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AnonymousTransition;
import com.privavik.pulse2.client.common.launcher.transition.ApplyCoordinatedBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ConfirmCoordinatedBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeleteProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.ForgotPasswordTransition;
import com.privavik.pulse2.client.common.launcher.transition.OrphanProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.SkipSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

/**
 * The launcher's flow controller. Holds the transition handlers for the
 * various launcher states, along with helpers for checking EOL status,
 * blueprint coordination and anonymous login.
 */
public class LauncherFlow {

	private final ILocalEnvironment localEnvironment;
	private final ILauncherServices launcherServices;

	/**
	 * Transitions record their resulting state here through addToStates. The coordinated update
	 * pops one entry before pushing its next state.
	 */
	private Stack<State> states;
	private P2Bridge p2Bridge;
	private PropertyScope scope;
	private static int[] $SWITCH_TABLE$com$privavik$pulse2$client$common$launcher$LauncherOperation;

	protected class LatestIUCollector extends Collector {
		IInstallableUnit match = null;

		/**
		 * Only match is tracked. Returning true keeps every candidate coming, so the highest
		 * version wins, and on equal versions the first one seen stays.
		 */
		public boolean accept(Object object) {
			IInstallableUnit candidate = (IInstallableUnit) object;
			if (match == null
					|| candidate.getVersion().compareTo(match.getVersion()) > 0)
				match = candidate;
			return true;
		}
	}

	private boolean isEOLPaidExtensionTime() {
		// Only the exact string "true" marks the session as paid; a missing key or "TRUE" does
		// not.
		boolean paid = "true".equals(MaynstallActionServices.getInstance()
				.getSession().get("eol.paid")) ? true : false;
		if (!paid)
			return false;

		String millis = (String) MaynstallActionServices.getInstance().getSession()
				.get("eol.paid.eol.now");
		// A paid flag with no end time counts as an open-ended extension, so this returns true.
		if (millis == null || millis.trim().length() == 0)
			return paid;
		long val = 0;
		try {
			// A value that is not a plain long, such as "12.5" or "soon", ends the extension
			// rather than extending it.
			val = Long.valueOf(millis);
		} catch (Exception e) {
			return false;
		}
		// The end time must be strictly in the future; a value equal to the current millisecond
		// already counts as expired.
		if (val > System.currentTimeMillis())
			return true;
		return false;
	}

	private boolean isNowEOLed() {
		String now = DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.server.eol.now",
				new SystemOverrideScope(), null);
		// With no configured time the client is never treated as end-of-life.
		if (now == null)
			return false;
		long val = 0;
		try {
			// The property is read as epoch milliseconds, and an unparsable value means not
			// end-of-life rather than an error.
			val = Long.valueOf(now);
		} catch (Exception e) {
			return false;
		}
		// The comparison is strict: with val 1000, a clock reading of 1000 is not end-of-life and
		// 1001 is.
		if (System.currentTimeMillis() > val)
			return true;
		return false;
	}
	
	/**
	 * Return the set of client blueprints needing coordinated migration. A
	 * blueprint needs coordination if the contained Pulse instance is older
	 * than the configured minimum Pulse software version.
	 */
	private Set<ClientBlueprint> checkForBlueprintsNeedingCoordinatedUpdate() {
		Set<ClientBlueprint> blueprintsNeedingMigration = new HashSet<ClientBlueprint>();
		NullProgressMonitor monitor = new NullProgressMonitor();
		Set<ClientBlueprint> clientBlueprints = ClientBlueprintServices
		 .getClientBlueprints(getLoginResponse().getUser().getId(), monitor);
		//check all blueprints
		for (ClientBlueprint clientBlueprint : clientBlueprints) {
			IProfile profile = clientBlueprint.getProfile();
			// Blueprints without a local profile or without a target cfg IU are never reported, so
			// an empty result is normal.
			if (profile == null)
				//profile not installed locally
				continue;
			//find the latest target cfg IU in the profile
			LatestIUCollector iuc = new LatestIUCollector();
			iuc.addAll(profile.query(P2Provider.createTargetCfgQuery(),
					new NullProgressMonitor()));
			if (iuc.match == null)
				//no target cfg; skip
				continue;
			IInstallableUnit localIU = iuc.match;
			// The minimum version defaults to 2.4.0 when the property is unset. It is read from
			// getPropertyScope() for each blueprint.
			Version newerThan = Version.parseVersion(DelegatingPropertyService
					.getInstance().getStringProperty(
							"com.privavik.pulse.client.minimum.pulse.software.version",
							getPropertyScope(), "2.4.0"));
			// Strictly older means migration. A target cfg at 2.3.5 is added, while 2.4.0 or 2.4.1
			// is not.
			if (localIU.getVersion().compareTo(newerThan) < 0)
				// blueprint target cfg present but not updated; need to
				// coordinate.
				blueprintsNeedingMigration.add(clientBlueprint);
		}

		return blueprintsNeedingMigration;
	}

	/**
	 * Prompt to coordinate updates; this is step 1 of the coordinated update
	 * workflow.
	 */
	public State transition(ConfirmCoordinatedBlueprintUpdateTransition transition,
			IProgressMonitor progress) {
		// The new state carries the blueprint set and the final next state, so step 2 can continue
		// the flow once every update succeeds.
		return new ApplyCoordinatedBlueprintUpdateState(this,
				transition.getBlueprintsNeedingUpdate(), transition.getNextState());

	}

	/**
	 * Update the blueprints. This is step 2 of the coordinated update workflow.
	 * 
	 * @throws TransitionFailedException
	 */
	public State transition(ApplyCoordinatedBlueprintUpdateTransition transition,
			IProgressMonitor progress) throws TransitionFailedException {
		// The minimum version is read once, before any blueprint is touched, so all blueprints are
		// updated to the same version even if the property changes mid-loop.
		Version newerThan = Version.parseVersion(DelegatingPropertyService
				.getInstance().getStringProperty(
						"com.privavik.pulse.client.minimum.pulse.software.version",
						getPropertyScope(), "2.4.0"));
		try {
			Set<ClientBlueprint> blueprintsNeedingUpdate = transition
					.getBlueprintsNeedingUpdate();
			// Each blueprint gets one tick. With three blueprints, each child monitor covers a
			// third of the progress.
			SubMonitor subMon = SubMonitor.convert(progress, "Updating blueprints",
					blueprintsNeedingUpdate.size());
			for (ClientBlueprint clientBlueprint : blueprintsNeedingUpdate) {
				LauncherUser user = getUser(clientBlueprint);
				p2Bridge.updatePulseVersionInBlueprint(clientBlueprint, user,
						newerThan, subMon.newChild(1));
			}
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		} catch (Throwable e) {
			// Non-core failures are wrapped with a fixed message when they have none, so the
			// failure status always has text.
			String message = e.getMessage() == null ? "Unable to perform coordinated blueprint update; unable to proceed"
					: e.getMessage();
			throw new TransitionFailedException(new Status(
					IStatus.ERROR, "com.privavik.pulse2.client.common.exec", message,
					e));
		}
		//blueprints updated, transition to the next state
		states.pop();
		addToStates(transition.getNextState());
		return transition.getNextState();
	}

	/**
	 * Helper to check for a licensed blueprint. If its unlicensed, returns a
	 * state to prompt the user for accepting the licenses. Otherwise, returns
	 * null.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	private State checkForUnacceptedLicenses(LauncherProvisioningPlan plan,
			State state, IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		// The bypass property is checked before the plan's operation is inspected, so when it is
		// set no license query runs at all.
		if (DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.client.bypass.license.acceptance", scope,
				Boolean.FALSE))
			return null;
		// Operations in the listed cases return before any license query. Every other operation
		// falls through to getUnacceptedLicenses.
		switch ($SWITCH_TABLE$com$privavik$pulse2$client$common$launcher$LauncherOperation()[plan
				.getOperation().ordinal()]) {
		case 5:
		case 8:
		case 9:
			// skip license handling, there's nothing to do
			return null;
		}
		Set unacceptedLicenses;
		try {
			unacceptedLicenses = getUnacceptedLicenses(plan, plan.getBlueprint(),
					progress);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		if (!unacceptedLicenses.isEmpty()) {
			// The license state wraps the target state so the flow can continue to it after
			// acceptance. Only the license state is pushed here, and callers return it without
			// pushing their own state.
			State licensesAcceptanceState = new LicensesAcceptanceState(this,
					plan.getBlueprint(), unacceptedLicenses, plan, state);
			addToStates(licensesAcceptanceState);
			return licensesAcceptanceState;
		}
		return null;
	}

	/**
	 * Helper to check and return a state which prompts for blueprint updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	private State checkForBlueprintUpdates(IProgressMonitor progress,
			ClientBlueprint clientBlueprint) throws TransitionFailedException,
			ProvisioningPlanningException {
		try {
			LauncherProvisioningPlan plan = getBlueprintUpdate(clientBlueprint,
					progress);
			try {
				// A null plan and a plan without updates are treated alike: null is returned and
				// the caller goes on.
				if (plan != null && plan.hasUpdates()) {
					final UpdateBlueprintAcceptanceState blueprintDialogState = new UpdateBlueprintAcceptanceState(
							this, plan);
					// The dialog state is pushed before the skip check, so implicitTransition runs
					// with it already on the stack.
					addToStates(blueprintDialogState);
					if (DelegatingPropertyService
							.getInstance()
							.getBooleanProperty(
									"com.privavik.pulse.client.skip.update.confirmation",
									getPropertyScope(), Boolean.FALSE))
						return implicitTransition(blueprintDialogState, progress);
					return blueprintDialogState;
				}
			} catch (CoreException e) {
				throw new TransitionFailedException(e.getStatus());
			}
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		return null;
	}

	/**
	 * Transition state to install the selected software updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(AcceptSoftwareUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.accepting.updates.label",
										new SystemOverrideScope(),
										"Accepting software updates..."),
						100);
		// The current state must be an UpdateSoftwareAcceptanceState, or this cast fails.
		ClientBlueprint b = (((UpdateSoftwareAcceptanceState) (getCurrentState()))
				.getBlueprint());
		LauncherProvisioningPlan updatePlan;
		try {
			// Validation takes the first half of the progress. The remaining half is only reported
			// when no license prompt interrupts the flow.
			updatePlan = getP2Bridge().validateUpdates(getUser(b), b,
					transition.getAcceptedUpdates(),
					subProgress.newChild(50));
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		final BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(
				this, getUser(b), updatePlan);
		// The license check is given the caller's monitor, not a child of subProgress.
		State licensesState = checkForUnacceptedLicenses(updatePlan,
				blueprintLaunchState, progress);
		if (licensesState != null)
			return licensesState;
		subProgress.worked(50);
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition state to skip the install of all software updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(DeclineSoftwareUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.declining.software.updates.label",
										new SystemOverrideScope(),
										"Declining software updates..."),
						100);
		ClientBlueprint b = (((UpdateSoftwareAcceptanceState) (getCurrentState()))
				.getBlueprint());
		// Declining discards the offered updates and launches the blueprint with a fresh LAUNCH
		// plan. This matches the skip path.
		LauncherProvisioningPlan plan = newUnresolvedPlan(
				LauncherOperation.LAUNCH, b);
		BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(b), plan);
		State licensesState = checkForUnacceptedLicenses(plan, blueprintLaunchState,
				subProgress.newChild(50));
		if (licensesState != null)
			return licensesState;
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition state to skip the install of software updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(SkipSoftwareUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.skyping.updates.label",
										new SystemOverrideScope(),
										"Skipping software updates..."),
						100);
		ClientBlueprint b = (((UpdateSoftwareAcceptanceState) (getCurrentState()))
				.getBlueprint());

		// Skipping builds the same unresolved LAUNCH plan as declining.
		LauncherProvisioningPlan plan = newUnresolvedPlan(
				LauncherOperation.LAUNCH, b);
		BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(b), plan);
		State licensesState = checkForUnacceptedLicenses(plan, blueprintLaunchState,
				subProgress.newChild(50));
		if (licensesState != null)
			return licensesState;
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition to uninstall the local profile and go back to the previous
	 * state.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(DeleteProfileTransition transition, IProgressMonitor progress)
			throws TransitionFailedException, ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.deleting.profile.label",
										new SystemOverrideScope(),
										"Deleting profile..."),
						100);
		BlueprintDeletedAcceptanceState currentState = (BlueprintDeletedAcceptanceState) (getCurrentState());
		ClientBlueprint b = currentState.getBlueprint();
		
		LauncherUser user = getUser(b); 
		
		// The uninstall takes the first half of the progress. Going back takes the second half,
		// and its resulting state is returned directly.
		getP2Bridge()
				.perform(user, newUnresolvedPlan(LauncherOperation.UNINSTALL, b),
						LauncherOperation.UNINSTALL, scope, false,
						new DelegateLauncherProgressMonitor(
								subProgress.newChild(50)));
		
		return currentState
				.viaBack()
				.transition(subProgress.newChild(50));
	}

	/**
	 * Transition to request a password reset.
	 * 
	 * @throws TransitionFailedException
	 */
	public State transition(ForgotPasswordTransition transition,
			IProgressMonitor progress) throws TransitionFailedException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.reset.password.label",
										new SystemOverrideScope(),
										"Resetting password..."),
						100);

		String emailAddress = transition.getEmailAddress();
		CredentialsEntryState currentState = (CredentialsEntryState) (getCurrentState());

		try {
			// The reset uses 80 of the 100 ticks. The flow stays on the credentials state, which
			// now holds the returned message, and nothing is pushed.
			String passwordResetMessage = launcherServices.resetPassword(
					emailAddress,
					subProgress.newChild(80));
			currentState.setPasswordResetMessage(passwordResetMessage);
			return currentState;
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
	}
	
	/**
	 * The blueprint has been deleted from the server. We are now going to orphan it.
	 * @throws TransitionFailedException
	 */
	public State transition(OrphanProfileTransition transition,
			IProgressMonitor progress) throws TransitionFailedException
	{
		checkTransitionConditions(transition);
		
		BlueprintDeletedAcceptanceState currentState = (BlueprintDeletedAcceptanceState) (getCurrentState());
		ClientBlueprint blueprint = currentState.getBlueprint();
		
		// The blueprint is marked orphaned before its plan is built, so the ORPHAN_LAUNCH plan
		// sees that mark.
		blueprint.markOrphanedFromServer();
		
		//license checks are skipped here
		final LauncherProvisioningPlan plan = newUnresolvedPlan(LauncherOperation.ORPHAN_LAUNCH,
				blueprint);
		final BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(blueprint), plan);
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition state to accept blueprint update.
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(AcceptBlueprintUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.handling.blueprint.label",
										new SystemOverrideScope(),
										"Handling blueprint updates"),
						100);
		UpdateBlueprintAcceptanceState currentState = (UpdateBlueprintAcceptanceState) (getCurrentState());
		ClientBlueprint b = (currentState.getBlueprint());
		// The plan prepared when the update was offered is reused, not rebuilt.
		LauncherProvisioningPlan plan = currentState.getPlan();
		final BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(b), plan);
		State licensesState = checkForUnacceptedLicenses(plan, blueprintLaunchState,
				progress);
		if (licensesState != null)
			return licensesState;
		subProgress.worked(50);
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition state to decline the blueprint updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(DeclineBlueprintUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.declining.blueprint.label",
										new SystemOverrideScope(),
										"Declining blueprint updates..."),
						100);
		UpdateBlueprintAcceptanceState currentState = (UpdateBlueprintAcceptanceState) (getCurrentState());
		ClientBlueprint b = (currentState.getBlueprint());
		// A non-null result means software updates are pending. In that case the blueprint
		// acceptance state is returned, not the result itself.
		State softwareUpdatesState = checkForSoftwareUpdates(subProgress
				.newChild(50), b);
		if (softwareUpdatesState != null)
			return currentState; // software updates are pending
		// With no updates pending, declining launches the blueprint unchanged with a fresh LAUNCH
		// plan.
		LauncherProvisioningPlan plan = newUnresolvedPlan(
				LauncherOperation.LAUNCH, b);
		BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(b), plan);
		State licensesState = checkForUnacceptedLicenses(plan, blueprintLaunchState,
				subProgress.newChild(50));
		if (licensesState != null)
			return licensesState;
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition to log in anonymously.
	 * @throws TransitionFailedException
	 */
	public State transition(AnonymousTransition transition,
			IProgressMonitor progress) throws TransitionFailedException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress.beginTask("Logging in anonymously...",
				100);
		String reason = null;
		try {
			// Both the caller's monitor and subProgress are handed to the login.
			reason = loginAnonymous(progress, subProgress, reason, true);
		} catch (DisconnectedException e) {
			// go offline with the previous blueprints if there was an earlier
			// login matching this one
			if (localEnvironment.getLastLoginUserId() != null
					&& localEnvironment.matchesLastLoginDigest(reason, "anonymous")) {
				Set<ClientBlueprint> clientBlueprints = ClientBlueprintServices
						.getClientBlueprints(localEnvironment.getLastLoginUserId(), progress);
				// Only locally installed blueprints are offered while disconnected.
				filterInstalledBlueprints(clientBlueprints);
				DisconnectedBlueprintSelectionState currentState = new DisconnectedBlueprintSelectionState(
						this, clientBlueprints);
				addToStates(currentState);
				return currentState;
			}
		}
		return transitionToPostLoginState(progress);
	}
}

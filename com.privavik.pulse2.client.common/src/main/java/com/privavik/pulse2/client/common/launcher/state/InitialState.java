/*
 * Entry point of the launcher flow. It holds no data of its own and offers one factory method for
 * each way the launcher can be started, each returning a new start transition bound to this state
 * and its flow. A caller picks the method that matches how the launcher was invoked and then runs
 * the returned transition; calling a factory alone changes nothing. The team-of-one, invite-others
 * and share-with-group starts also take a BackgroundableOperation, which is passed straight into
 * their transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptInviteTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptedChangesDirectLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAddRemoveSoftwareTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartCheckForUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDelegatedApplicationTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDirectInstallLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartExploreLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartInviteOthersTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartSelectInstallLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartShareBlueprintWithGroupTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartTeamOfOneTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallPulseTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * Initial state that allows starting the appropriate transition.
 * 
 */
public class InitialState extends AbstractState {

	/**
	 * Only the flow is needed; every transition created here reaches it through getFlow().
	 */
	public InitialState( LauncherFlow flow ) {
		super( flow );
	}
	
	/**
	 * Like every factory here, this creates a new transition on each call, and instances are never
	 * cached or shared between calls.
	 */
	public StartAddRemoveSoftwareTransition viaStartAddRemoveSoftware() {
		return new StartAddRemoveSoftwareTransition( getFlow(), this );
	}
	
	public StartSelectInstallLaunchTransition viaStartSelectInstallLaunch() {
		return new StartSelectInstallLaunchTransition( getFlow(), this );
	}
	
	public StartDirectInstallLaunchTransition viaStartDirectInstallLaunch() {
		return new StartDirectInstallLaunchTransition( getFlow(), this );
	}
	
	public StartCheckForUpdatesTransition viaStartCheckForUpdates() {
		return new StartCheckForUpdatesTransition( getFlow(), this );
	}
	
	public StartExploreLaunchTransition viaStartExploreLaunch() {
		return new StartExploreLaunchTransition( getFlow(), this );
	}
	
	public StartUninstallProfileTransition viaStartUninstallProfile() {
		return new StartUninstallProfileTransition( getFlow(), this );
	}
	
	public StartUninstallPulseTransition viaStartUninstallPulse() {
		return new StartUninstallPulseTransition( getFlow(), this );
	}
	
	public StartDelegatedApplicationTransition viaStartDelegatedApplication() {
		return new StartDelegatedApplicationTransition( getFlow(), this );
	}

	/**
	 * The method name differs from the type it returns: it builds a
	 * StartAcceptedChangesDirectLaunchTransition, so search by that type when tracing this start
	 * path.
	 */
	public StartAcceptedChangesDirectLaunchTransition viaStartContributedRequirementsLaunch() {
		return new StartAcceptedChangesDirectLaunchTransition( getFlow(), this );
	}
	
	public StartAcceptInviteTransition viaStartAcceptInvite() {
		return new StartAcceptInviteTransition( getFlow(), this );
	}

	/**
	 * The backgroundable operation is not stored in this state, so each call must supply it; it
	 * goes directly into the new transition along with the flow and this state.
	 */
	public StartTeamOfOneTransition viaStartTeamOfOne(BackgroundableOperation backgroundableOperation) {
		return new StartTeamOfOneTransition( getFlow(), this, backgroundableOperation );
	}

	public StartInviteOthersTransition viaStartInviteOthers(BackgroundableOperation backgroundableOperation) {
		return new StartInviteOthersTransition( getFlow(), this, backgroundableOperation );
	}

	public StartShareBlueprintWithGroupTransition viaStartShareWithGroup(BackgroundableOperation backgroundableOperation) {
		return new StartShareBlueprintWithGroupTransition( getFlow(), this, backgroundableOperation );
	}
	
	/**
	 * This is always null because this state holds no blueprint. Code that asks the current state
	 * for its blueprint must handle null while the flow is still here.
	 */
	public ClientBlueprint getBlueprint() {
		return null;
	}
}

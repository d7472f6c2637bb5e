/*
 * Holds a blueprint and the set of software updates pending for it, and offers four ways forward:
 * accept, decline, skip or go back, each built from this state. It also derives a display title
 * for the blueprint from the blueprint's branding requirements.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.transition.AcceptSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.SkipSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;

import java.util.Set;

public class UpdateSoftwareAcceptanceState extends AbstractState {

	private final Set<SoftwareUpdate> softwareUpdates;
	private final ClientBlueprint blueprint;
	
	public UpdateSoftwareAcceptanceState(LauncherFlow flow, ClientBlueprint blueprint, 
			Set<SoftwareUpdate> softwareUpdates)
	{
		super(flow);
		this.blueprint = blueprint;
		this.softwareUpdates = softwareUpdates;
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public String getClientBlueprintTitle() {
		// The title falls back to "-" when there is no blueprint or no branding entry. The loop
		// does not stop at the first match, so the last branding wins: with requirements [branding
		// A, other, branding B] the result is B's title.
		String s = "-";
		if(blueprint != null) {
			for (Object object : blueprint.getMergedRequirements(false)) {
				if (object instanceof ClientBlueprintBranding) {
					s = ((ClientBlueprintBranding) object).getTitle();
				}
			}
			return s;
		} else {
			return s;
		}
	}
	
	public Set<SoftwareUpdate> getSoftwareUpdates() {
		return softwareUpdates;
	}
	
	public AcceptSoftwareUpdatesTransition viaAcceptUpdates() {
		return new AcceptSoftwareUpdatesTransition(getFlow(), this);
	}

	public DeclineSoftwareUpdatesTransition viaDeclineUpdates() {
		return new DeclineSoftwareUpdatesTransition(getFlow(), this);
	}

	public SkipSoftwareUpdatesTransition viaSkipUpdates() {
		return new SkipSoftwareUpdatesTransition(getFlow(), this);
	}
	
	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}
	
	/**
	 * Always returns null, because this state holds no plan; callers that read a plan here must
	 * allow for null.
	 */
	public LauncherProvisioningPlan getPlan() {
		return null;
	}
}

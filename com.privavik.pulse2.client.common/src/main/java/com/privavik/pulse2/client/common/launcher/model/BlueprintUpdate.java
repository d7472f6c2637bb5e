/*
 * Pairs a client blueprint with the software updates found for it and, optionally, the p2
 * provisioning plan that would apply them. Callers check hasUpdates to see whether anything
 * changed. getSizing runs the plan through the p2 engine with a sizing phase set to estimate its
 * size. An update from getEmptyUpdate has an empty set and no plan, so it reports no updates and
 * no sizing.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.PulseSizing;
import com.privavik.pulse2.client.common.p2.PulseSizingPhaseSet;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IEngine;

public class BlueprintUpdate {

	/**
	 * Stored and returned by reference, so changes made through getSoftwareUpdates show up here.
	 */
	private final Set<SoftwareUpdate> softwareUpdates;

	private final ClientBlueprint blueprint;

	private final ProvisioningPlan plan;

	public BlueprintUpdate(ClientBlueprint blueprint, Set<SoftwareUpdate> updates, ProvisioningPlan plan) {
		this.blueprint = blueprint;
		softwareUpdates = updates;
		this.plan = plan;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public Set<SoftwareUpdate> getSoftwareUpdates() {
		return softwareUpdates;
	}

	public boolean hasUpdates() {
		return softwareUpdates.isEmpty() == false;
	}

	public static BlueprintUpdate getEmptyUpdate(ClientBlueprint blueprint) {
		return new BlueprintUpdate(blueprint, new HashSet<SoftwareUpdate>(), null);
	}

	/**
	 * Returns null both when there is no plan and when the engine run is not OK. Each call
	 * reparents the plan to the blueprint's profile and runs it again.
	 */
	public PulseSizing getSizing() {
		if (plan == null) {
			return null;
		}

		PulseSizingPhaseSet sizingPhaseSet = new PulseSizingPhaseSet();
		P2Accessor.ProvisioningPlan_reparentToProfile(plan, blueprint.getProfile());
		IStatus status = P2Provider.service(IEngine.class).perform(plan, sizingPhaseSet,
				new NullProgressMonitor());

		if (status.isOK()) {
			return sizingPhaseSet.getSizing();
		}
		return null;

	}

}

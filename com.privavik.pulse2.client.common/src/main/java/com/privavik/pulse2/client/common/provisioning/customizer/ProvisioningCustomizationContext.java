package com.privavik.pulse2.client.common.provisioning.customizer;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * What a customizer is told about the blueprint being provisioned.
 */
public abstract class ProvisioningCustomizationContext {

	private final ClientBlueprint blueprint;

	protected ProvisioningCustomizationContext(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
}

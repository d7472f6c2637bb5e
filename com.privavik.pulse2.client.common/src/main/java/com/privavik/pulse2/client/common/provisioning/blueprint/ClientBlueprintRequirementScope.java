package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Where a requirement of a blueprint comes from, from the widest to the narrowest: the realm's
 * base, what is shared with the user, the user's own changes, and what is added while running.
 * A narrower scope overrides a wider one when requirements are merged.
 */
public enum ClientBlueprintRequirementScope {
	BASE, SHARED, PERSONAL, DYNAMIC
}

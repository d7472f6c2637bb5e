package com.privavik.pulse2.client.common.provisioning;

/**
 * How fresh a blueprint definition must be: the local copy only, the server's if it can be
 * reached, or the server's without fallback.
 */
public enum ClientBlueprintFreshness {
	CLIENTONLY, SERVERPREFERRED, SERVERREQUIRED
}

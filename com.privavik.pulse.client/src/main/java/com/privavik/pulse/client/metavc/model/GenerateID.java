package com.privavik.pulse.client.metavc.model;

import java.util.UUID;

/**
 * New ids for objects created in the console: a kind prefix and a random UUID.
 */
public class GenerateID {

	private GenerateID() {
	}

	private static String generate(String prefix) {
		return prefix + "-" + UUID.randomUUID(); //$NON-NLS-1$
	}

	public static String generateDeliveryPackageID() {
		return generate("package"); //$NON-NLS-1$
	}

	public static String generateSecureMarketplaceID() {
		return generate("marketplace"); //$NON-NLS-1$
	}

	public static String generateAccessPolicyID() {
		return generate("access-policy"); //$NON-NLS-1$
	}

	public static String generateDelegationPolicyID() {
		return generate("delegation-policy"); //$NON-NLS-1$
	}

	public static String generateDeliveryGroupID() {
		return generate("group"); //$NON-NLS-1$
	}

	public static String generateEnvironmentalPolicyID() {
		return generate("environmental-policy"); //$NON-NLS-1$
	}

	public static String generateSecurityPolicyID() {
		return generate("security-policy"); //$NON-NLS-1$
	}

	public static String generateThirdPartyLibraryID() {
		return generate("library"); //$NON-NLS-1$
	}
}

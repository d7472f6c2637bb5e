package com.privavik.pulse2.client.common.provisioning.customizer;

import java.util.List;

/**
 * A customizer that is also told before a launch and asked when update sites are unavailable.
 */
public interface IPulseProvisioningCustomizerV2 extends IPulseProvisioningCustomizer {

	void preProfileLaunch(ProvisioningCustomizationEvent event);

	ProvisioningFlowResult updateSitesUnavailable(List<String> unavailableSites, ProvisioningCustomizationContext context);
}

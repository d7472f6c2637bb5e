package com.privavik.pulse2.client.common.provisioning.customizer;

/**
 * Told after a profile is installed, updated or uninstalled.
 */
public interface IPulseProvisioningCustomizer {

	void postProfileInstall(ProvisioningCustomizationEvent event);

	void postProfileUpdate(ProvisioningCustomizationEvent event);

	void postProfileUninstall(ProvisioningCustomizationEvent event);
}

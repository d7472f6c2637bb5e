/*
 * Keeps customizers in the order addCustomizer received them, and removeCustomizer takes them out
 * again.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The customizer service (OSGI-INF/customizerService.xml): the customizers registered as OSGi
 * services, in the order they came.
 */
public class PulseProvisioningCustomizerService implements IPulseProvisioningCustomizerService {

	/**
	 * A copy-on-write list lets callers iterate what getCustomizers returns while customizers are
	 * added or removed on other threads, without ConcurrentModificationException. The same
	 * customizer added twice appears twice, and remove takes out the first.
	 */
	private final List<IPulseProvisioningCustomizer> customizers = new CopyOnWriteArrayList<IPulseProvisioningCustomizer>();

	public List<IPulseProvisioningCustomizer> getCustomizers() {
		return customizers;
	}

	public void addCustomizer(IPulseProvisioningCustomizer customizer) {
		customizers.add(customizer);
	}

	public void removeCustomizer(IPulseProvisioningCustomizer customizer) {
		customizers.remove(customizer);
	}
}

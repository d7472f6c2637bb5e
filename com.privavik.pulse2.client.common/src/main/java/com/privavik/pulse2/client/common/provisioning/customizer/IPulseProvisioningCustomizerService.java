package com.privavik.pulse2.client.common.provisioning.customizer;

import java.util.List;

/**
 * The OSGi service that holds the customizers in use.
 */
public interface IPulseProvisioningCustomizerService {

	List<IPulseProvisioningCustomizer> getCustomizers();
}

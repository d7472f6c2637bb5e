package com.privavik.pulse2.client.common.provisioning.customizer;

public interface IPulseProvisioningCustomizerV2 {
}

package com.privavik.pulse2.client.common.provisioning.customizer;

public class ProvisioningParameter<T> {
}

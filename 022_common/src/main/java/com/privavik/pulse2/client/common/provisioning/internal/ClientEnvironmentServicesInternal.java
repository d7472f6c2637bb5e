package com.privavik.pulse2.client.common.provisioning.internal;

public class ClientEnvironmentServicesInternal {
}

package com.privavik.pulse2.client.common.provisioning.internal.services;

public class ClientBlueprintServerLookup {
}

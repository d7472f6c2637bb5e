package com.privavik.pulse2.client.common.provisioning.blueprint;

public class ConflictingRequirementsException extends Exception {
}

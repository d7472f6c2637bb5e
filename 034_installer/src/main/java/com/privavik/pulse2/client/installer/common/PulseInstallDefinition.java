package com.privavik.pulse2.client.installer.common;

public class PulseInstallDefinition {
}

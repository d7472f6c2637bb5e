package com.privavik.pulse2.client.common.provisioning.diff;

public class LatestMetaForInstalledBlueprint {
}

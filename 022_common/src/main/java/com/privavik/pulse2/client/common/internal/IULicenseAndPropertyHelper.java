package com.privavik.pulse2.client.common.internal;

public class IULicenseAndPropertyHelper {
}

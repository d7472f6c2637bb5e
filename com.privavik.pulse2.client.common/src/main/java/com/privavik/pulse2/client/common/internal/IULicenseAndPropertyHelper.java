package com.privavik.pulse2.client.common.internal;

/**
 * The client's name for the helper that reads localized properties and licences of installable
 * units; the one copy lives with the library import.
 */
public class IULicenseAndPropertyHelper extends com.privavik.pulse.client.delivery.admin.IULicenseAndPropertyHelper {
}

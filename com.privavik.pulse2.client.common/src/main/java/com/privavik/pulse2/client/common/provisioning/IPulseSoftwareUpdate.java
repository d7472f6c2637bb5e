package com.privavik.pulse2.client.common.provisioning;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * One change an install makes, as customizers see it: the unit before (null when added) and after
 * (null when removed).
 */
public interface IPulseSoftwareUpdate {

	IInstallableUnit getOldIU();

	IInstallableUnit getNewIU();
}

/*
 * Lists the usage modes; ALWAYS is the only constant defined.
 */
package com.privavik.pulse.installer.model;

public enum MJreFromInstallerUsageMode {
	ALWAYS
}

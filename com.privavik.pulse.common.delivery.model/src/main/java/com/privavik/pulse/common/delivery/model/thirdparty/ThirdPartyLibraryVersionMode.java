package com.privavik.pulse.common.delivery.model.thirdparty;

/**
 * How a library version was imported: mirrored from p2 sites, packaged from plain binary files, or
 * from JetBrains plug-ins.
 */
public enum ThirdPartyLibraryVersionMode {
	UPDATESITE, BINARYCONTENT, JETBRAINS
}

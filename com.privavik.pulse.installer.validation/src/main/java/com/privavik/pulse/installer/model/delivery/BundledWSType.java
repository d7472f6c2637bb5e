package com.privavik.pulse.installer.model.delivery;

/**
 * The delivery server's web services, as bundled into installers.
 */
public enum BundledWSType {
	WSADMIN, WSBUILD, WSEND, DLADMIN, DLSITE, PORTALEND, PORTALFULL, HELPEND
}

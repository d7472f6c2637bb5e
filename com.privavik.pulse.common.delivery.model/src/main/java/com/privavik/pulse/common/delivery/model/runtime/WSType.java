package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.installer.model.delivery.BundledWSType;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The web addresses of the delivery server. Each has a path prefix under the server root, which a
 * web mapping of the server runtime may replace by a full URL.
 */
@XmlEnum
public enum WSType {
	WSADMIN("/ws/admin", WSTypeKind.ADMIN, "Admin web services", true), //$NON-NLS-1$
	WSBUILD("/ws/build", WSTypeKind.ADMIN, "Build web services", true), //$NON-NLS-1$
	DLADMIN("/dl/admin", WSTypeKind.ADMIN, "Admin downloads", true), //$NON-NLS-1$
	WSEND("/ws/end", WSTypeKind.USER, "End user web services", true), //$NON-NLS-1$
	DLSITE("/dl/site", WSTypeKind.USER, "End user downloads", true), //$NON-NLS-1$
	PORTALEND("/portal", WSTypeKind.PORTAL, "End user portal", false), //$NON-NLS-1$
	PORTALFULL("/", WSTypeKind.PORTAL, "Full portal", false), //$NON-NLS-1$
	HELPEND("/help", WSTypeKind.PORTAL, "Help", false); //$NON-NLS-1$

	private final String prefix;
	private final WSTypeKind kind;
	private final String label;
	private final boolean reverseProxied;

	private WSType(String prefix, WSTypeKind kind, String label, boolean reverseProxied) {
		this.prefix = prefix;
		this.kind = kind;
		this.label = label;
		this.reverseProxied = reverseProxied;
	}

	public String getPrefix() {
		return prefix;
	}

	public WSTypeKind getKind() {
		return kind;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * True for the addresses that the delivery server serves itself, so that a mapping only puts a
	 * reverse proxy in front of them; the portal and help addresses live elsewhere.
	 */
	public boolean isReverseProxied() {
		return reverseProxied;
	}

	/**
	 * The same address as it is bundled into installers.
	 */
	public BundledWSType toBundledWSType() {
		return BundledWSType.valueOf(name());
	}
}

/*
 * Seven target platforms, written to XML by their constant names. Each carries fixed os,
 * window-system and arch strings and a label, read through four getters.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

/**
 * A platform (Eclipse os, ws, arch) an RCP product can be delivered for.
 */
@XmlEnum
public enum DeliveryPackageRCPTargetPlatform {
	/**
	 * Several constants share os and ws and differ only in arch. For example, WIN_32 and WIN_64
	 * are both win32/win32 but x86 versus x86_64, so os and ws alone do not identify a constant.
	 */
	WIN_32("win32", "win32", "x86", "Windows 32-bit"),
	WIN_64("win32", "win32", "x86_64", "Windows 64-bit"),
	LINUX_32_GTK("linux", "gtk", "x86", "Linux 32-bit (GTK)"),
	LINUX_64_GTK("linux", "gtk", "x86_64", "Linux 64-bit (GTK)"),
	MAC_32_CARBON("macosx", "carbon", "x86", "Mac OS X 32-bit (Carbon)"),
	MAC_32_COCOA("macosx", "cocoa", "x86", "Mac OS X 32-bit (Cocoa)"),
	MAC_64_COCOA("macosx", "cocoa", "x86_64", "Mac OS X 64-bit (Cocoa)");

	private final String os;
	private final String ws;
	private final String arch;
	private final String label;

	private DeliveryPackageRCPTargetPlatform(String os, String ws, String arch, String label) {
		this.os = os;
		this.ws = ws;
		this.arch = arch;
		this.label = label;
	}

	public String getOS() {
		return os;
	}

	public String getWS() {
		return ws;
	}

	public String getArch() {
		return arch;
	}

	public String getLabel() {
		return label;
	}
}

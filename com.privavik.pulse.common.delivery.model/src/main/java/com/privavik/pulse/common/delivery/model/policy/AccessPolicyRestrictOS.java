/*
 * Records which of three operating systems are flagged, each as an optional FlagValue element,
 * with a presence test per system and tests for none or all of them.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
/**
 * The operating systems that installers of a package are limited to; each is allowed when its flag is present.
 */
@XmlType(name = "access-policy-restrict-os")
public class AccessPolicyRestrictOS {

	private FlagValue windows;
	private FlagValue mac;
	private FlagValue linux;

	@XmlElement(name = "windows")
	public FlagValue getWindows() {
		return windows;
	}

	public void setWindows(FlagValue windows) {
		this.windows = windows;
	}

	public boolean hasWindows() {
		return windows != null;
	}

	@XmlElement(name = "mac")
	public FlagValue getMac() {
		return mac;
	}

	public void setMac(FlagValue mac) {
		this.mac = mac;
	}

	public boolean hasMac() {
		return mac != null;
	}

	@XmlElement(name = "linux")
	public FlagValue getLinux() {
		return linux;
	}

	public void setLinux(FlagValue linux) {
		this.linux = linux;
	}

	public boolean hasLinux() {
		return linux != null;
	}

	/**
	 * True only when all three are null; with windows set and mac and linux null, this gives false
	 * and hasAll also gives false.
	 */
	public boolean hasNone() {
		return windows == null && mac == null && linux == null;
	}

	/**
	 * Needs all three present; two of three still gives false.
	 */
	public boolean hasAll() {
		return windows != null && mac != null && linux != null;
	}
}

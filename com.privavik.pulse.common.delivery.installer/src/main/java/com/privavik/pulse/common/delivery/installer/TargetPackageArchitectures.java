package com.privavik.pulse.common.delivery.installer;

import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;

import java.util.EnumSet;
import java.util.Set;

/**
 * The platforms that packages are resolved and built for.
 */
public enum TargetPackageArchitectures {
	WIN32_X86("win32", "win32", "x86", "Windows 32-bit"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	WIN32_X86_64("win32", "win32", "x86_64", "Windows 64-bit"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	MACOSX_X86_64("macosx", "cocoa", "x86_64", "Mac OS X 64-bit"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	LINUX_X86("linux", "gtk", "x86", "Linux 32-bit"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	LINUX_X86_64("linux", "gtk", "x86_64", "Linux 64-bit"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final String os;
	private final String ws;
	private final String arch;
	private final String label;

	private TargetPackageArchitectures(String os, String ws, String arch, String label) {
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

	/**
	 * For example "Windows 64-bit (win32.win32.x86_64)".
	 */
	public String toPrettyString() {
		return label + " (" + os + '.' + ws + '.' + arch + ')'; //$NON-NLS-1$
	}

	/**
	 * The platforms an access policy allows; a policy without an OS restriction allows all.
	 */
	public static Set<TargetPackageArchitectures> allowedBy(AccessPolicy policy) {
		Set<TargetPackageArchitectures> result = EnumSet.noneOf(TargetPackageArchitectures.class);
		for (TargetPackageArchitectures target : values()) {
			if (policy == null || policy.getRestrictOS() == null
					|| ("win32".equals(target.os) && policy.getRestrictOS().hasWindows()) //$NON-NLS-1$
					|| ("macosx".equals(target.os) && policy.getRestrictOS().hasMac()) //$NON-NLS-1$
					|| ("linux".equals(target.os) && policy.getRestrictOS().hasLinux())) //$NON-NLS-1$
				result.add(target);
		}
		return result;
	}
}

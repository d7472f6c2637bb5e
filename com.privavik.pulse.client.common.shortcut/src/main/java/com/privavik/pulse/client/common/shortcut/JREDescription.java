package com.privavik.pulse.client.common.shortcut;

import java.io.File;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * A JRE found on the system: its java executable, version and architecture. Ordered by version.
 */
public class JREDescription implements Comparable<JREDescription> {

	public enum JREArchitecture {
		X86, X86_64, AARCH64, OTHER;

		/**
		 * @param osgiArch an osgi.arch value such as x86 or x86_64
		 */
		public static JREArchitecture fromOSGiString(String osgiArch) {
			if ("x86".equals(osgiArch)) //$NON-NLS-1$
				return X86;
			if ("x86_64".equals(osgiArch) || "amd64".equals(osgiArch)) //$NON-NLS-1$ //$NON-NLS-2$
				return X86_64;
			if ("aarch64".equals(osgiArch)) //$NON-NLS-1$
				return AARCH64;
			return OTHER;
		}
	}

	private final File javaNative;
	private final Version version;
	private final JREArchitecture architecture;

	public JREDescription(File javaNative, Version version, JREArchitecture architecture) {
		this.javaNative = javaNative;
		this.version = version;
		this.architecture = architecture;
	}

	public File getJavaNative() {
		return javaNative;
	}

	public Version getVersion() {
		return version;
	}

	public JREArchitecture getArchitecture() {
		return architecture;
	}

	@Override
	public int compareTo(JREDescription other) {
		int c = version.compareTo(other.version);
		return c != 0 ? c : javaNative.compareTo(other.javaNative);
	}
}

package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * The platform the package version is built for.
 */
public interface IDeliveryPackageVersionArchitectureContext extends ITypedContext {

	Architecture getArchitecture();

	void setArchitecture(Architecture architecture);

	/**
	 * Target platform of a package version (osgi.os, osgi.ws, osgi.arch values).
	 */
	public static final class Architecture {

		private final String os;
		private final String ws;
		private final String arch;

		public Architecture(String os, String ws, String arch) {
			this.os = os;
			this.ws = ws;
			this.arch = arch;
		}

		public String getOs() {
			return os;
		}

		public String getWs() {
			return ws;
		}

		public String getArch() {
			return arch;
		}
	}
}

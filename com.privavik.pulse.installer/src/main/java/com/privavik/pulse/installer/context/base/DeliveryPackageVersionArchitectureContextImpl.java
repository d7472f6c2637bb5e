package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.Platform;

/**
 * The platform the package is installed for: unless set, the one the installer runs on.
 */
public class DeliveryPackageVersionArchitectureContextImpl extends TypedContext implements IDeliveryPackageVersionArchitectureContext {

	private static final String ARCHITECTURE = "architecture";

	public Architecture getArchitecture() {
		Architecture architecture = (Architecture) data.getData(ARCHITECTURE);
		return architecture != null ? architecture : new Architecture(Platform.getOS(), Platform.getWS(), Platform.getOSArch());
	}

	public void setArchitecture(Architecture architecture) {
		data.setData(ARCHITECTURE, architecture);
	}
}

package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;

import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The profile of the package: unless set, the one the package is installed into.
 */
public class DeliveryPackageP2ProfileContextImpl extends TypedContext implements IDeliveryPackageP2ProfileContext {

	private static final String PROFILE = "profile";

	public IProfile getProfile() {
		IProfile profile = (IProfile) data.getData(PROFILE);
		return profile != null ? profile : contexts.getContext(IProfileP2Context.class).getProfile();
	}

	public void setProfile(IProfile profile) {
		data.setData(PROFILE, profile);
	}
}

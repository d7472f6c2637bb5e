package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The p2 profile of the installed package.
 */
public interface IDeliveryPackageP2ProfileContext extends ITypedContext {

	IProfile getProfile();

	void setProfile(IProfile profile);
}

package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The p2 profile that the package is installed into.
 */
public interface IProfileP2Context extends ITypedContext {

	IProfile getProfile();

	void setProfile(IProfile profile);
}

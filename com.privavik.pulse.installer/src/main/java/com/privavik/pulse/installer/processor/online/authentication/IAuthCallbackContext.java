package com.privavik.pulse.installer.processor.online.authentication;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback;

/**
 * Who asks the user for credentials while a processor loads, if anyone.
 */
public interface IAuthCallbackContext extends ITypedContext {

	IAuthenticationRequestCallback getAuthCallback();

	void setAuthCallback(IAuthenticationRequestCallback callback);
}

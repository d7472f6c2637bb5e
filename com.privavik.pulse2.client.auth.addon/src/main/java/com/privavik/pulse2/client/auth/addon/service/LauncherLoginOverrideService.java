/*
 * Finds pre-launch authentication providers from the extension registry and also stores the
 * authentication response handed to it. The lookup is lazy: the first call to getInstance or
 * isOverrided scans the extension point once, and later calls return the cached result. The
 * provider and the response are separate state, so setting a response does not depend on a
 * provider being found.
 */
package com.privavik.pulse2.client.auth.addon.service;

import com.privavik.pulse2.client.auth.addon.AuthenticationResponse;
import com.privavik.pulse2.client.auth.addon.IPreLaunchAuthenticationProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class LauncherLoginOverrideService implements ILauncherLogin {

	private AuthenticationResponse authRepsponse = null;

	private IPreLaunchAuthenticationProvider preAuthInstance = null;

	private boolean hasInitialized = false;

	@Override
	public boolean isOverrided() {
		// Calling getInstance here means this check also triggers the one-time extension scan.
		if (getInstance() != null) {
			return true;
		}
		return false;
	}

	@Override
	public IPreLaunchAuthenticationProvider getInstance() {
		// The lock makes sure only one thread runs initialize, even if several call at once.
		synchronized (this) {
			if (!hasInitialized) {
				initialize();
			}
		}
		return preAuthInstance;
	}

	private void initialize() {
		try {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IConfigurationElement[] extensions = registry
					.getConfigurationElementsFor("com.privavik.pulse2.client.auth.addon.preLaunchAuth");
			// Each extension that instantiates overwrites the previous one, so with three
			// extensions the last one that succeeds is kept.
			for (IConfigurationElement ext : extensions) {
				try {
					preAuthInstance = (IPreLaunchAuthenticationProvider) ext
							.createExecutableExtension("preLaunchAuth");
				} catch (Exception e) {
					// A failing extension is logged and skipped, and the loop goes on to the next.
					Logger
							.getLogger(getClass().getName())
							.log(
									Level.SEVERE,
									"Could not instantiate IPreLaunchAuth  "
											+ ext.getAttribute("preLaunchAuth"),
									e);
				}
			}
		} finally {
			// The flag is set even if the registry lookup throws, so the scan never runs a second
			// time.
			hasInitialized = true;
		}
	}

	public AuthenticationResponse getAuthenticationResponse() {
		return authRepsponse;
	}

	public void setAuthenticationResponse(AuthenticationResponse response) {
		this.authRepsponse = response;
	}

}

/*
 * Records authentication requests per location, in the order they were first asked. Asking again
 * for a location replaces its earlier credentials but keeps its place, and readers get a snapshot
 * copy.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestedAuthenticationContextImpl extends TypedContext implements IRequestedAuthenticationContext {

	private final Map<String, AuthInfo> requested = new LinkedHashMap<String, AuthInfo>();

	public synchronized void addRequestedAuthentication(String location, AuthInfo previous) {
		requested.put(location, previous);
	}

	public synchronized Map<String, AuthInfo> getRequestedAuthentications() {
		return new LinkedHashMap<String, AuthInfo>(requested);
	}
}

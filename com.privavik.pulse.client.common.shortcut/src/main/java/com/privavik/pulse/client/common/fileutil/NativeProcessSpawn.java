package com.privavik.pulse.client.common.fileutil;

import java.util.Map;

/**
 * Starts programs with an environment of its own instead of this process's.
 */
public class NativeProcessSpawn extends ProcessSpawn {

	private final Map<String, String> environment;

	/**
	 * @param environment the variables to start with, or null for this process's own
	 */
	public NativeProcessSpawn(Map<String, String> environment) {
		this.environment = environment;
	}

	@Override
	protected void configure(ProcessBuilder builder) {
		if (environment != null) {
			builder.environment().clear();
			builder.environment().putAll(environment);
		}
	}
}

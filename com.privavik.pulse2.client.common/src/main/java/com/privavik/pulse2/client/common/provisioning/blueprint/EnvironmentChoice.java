package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.eclipse.core.runtime.Platform;

/**
 * A target environment a blueprint can be installed for, as "os.ws.arch".
 */
public class EnvironmentChoice {

	private final String target;

	public EnvironmentChoice(String target) {
		this.target = target;
	}

	/**
	 * @return the environment this program runs in
	 */
	public static EnvironmentChoice current() {
		return new EnvironmentChoice(Platform.getOS() + '.' + Platform.getWS() + '.' + Platform.getOSArch());
	}

	public String getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return target;
	}
}

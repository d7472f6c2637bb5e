package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the Java VM set for each profile while it is provisioned, because p2's launcher data
 * of a profile is not kept between the actions that set and read it.
 */
public class InterceptingEngine {

	private static final Map<String, File> vms = new ConcurrentHashMap<String, File>();

	public static File workwaroundGetVMForProfileID(String profileID) {
		return vms.get(profileID);
	}

	/**
	 * @param vm the VM, or null to forget the profile's
	 */
	public static void workaroundSetVMForProfileID(String profileID, File vm) {
		if (vm == null)
			vms.remove(profileID);
		else
			vms.put(profileID, vm);
	}
}

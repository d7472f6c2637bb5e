package com.privavik.pulse2.client.common.offlineinstaller;

/**
 * A server answer the offline bundle carries: the action it answers and the bundle entry that
 * holds it.
 */
public class OfflineMaynstallEntry {

	private final String action;
	private final String location;

	public OfflineMaynstallEntry(String action, String location) {
		this.action = action;
		this.location = location;
	}

	public String getAction() {
		return action;
	}

	public String getLocation() {
		return location;
	}
}

/*
 * Tracks running launches as a set of integer hash codes; adding one twice keeps one entry, and a
 * single setStopped clears it.
 */
package com.privavik.pulse2.client.common.exec;

import java.util.HashSet;
import java.util.Set;

public class LaunchManager {

	private Set<Integer> running = new HashSet<Integer>();
	
	LaunchManager(){
		
	}

	public void setRunning(int hashCode) {
		running.add(hashCode);
	}

	public void setStopped(int hashCode) {
		running.remove(hashCode);
	}

	public boolean isRunning(int hashCode) {
		return running.contains(hashCode);
	}
}

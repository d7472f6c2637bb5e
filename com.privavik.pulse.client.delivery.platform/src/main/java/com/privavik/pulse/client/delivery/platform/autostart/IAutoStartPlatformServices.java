package com.privavik.pulse.client.delivery.platform.autostart;

/**
 * 
 * Interface to the autostart platform-specific Pulse modules
 *
 */
public interface IAutoStartPlatformServices {

	/**
	 * Add one item to the autostart facility; display it to the user according to name, with a command line of programName 
	 * 
	 * @param name - name of the autostart entry to be added
	 * @param programName - command line to execute
	 * @throws Exception
	 */
	void addLoginItem(String name, String programName) throws Exception;

	/**
	 * Remove one item from the autostart facility, identified by name and command line programName 
	 * 
	 * @param name - name of the autostart entry to be removed
	 * @param programName - command line to execute
	 * @throws Exception
	 */
	void removeLoginItem(String name, String programName) throws Exception;
}

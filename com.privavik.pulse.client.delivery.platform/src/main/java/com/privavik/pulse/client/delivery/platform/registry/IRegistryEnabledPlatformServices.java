package com.privavik.pulse.client.delivery.platform.registry;

import java.util.Set;

/**
 * Interface to Windows registry.
 * 
 *
 */
public interface IRegistryEnabledPlatformServices {

	/**
	 * Check if the key at the given path below the root key is defined
	 * 
	 * @param rootKey
	 * @param path
	 * @return true if the key is defined
	 */
    public boolean isRegistryKeyDefined( WindowsRegistryRootKey rootKey, String path );

	/**
	 * Check if a registry key is defined
	 * 
	 * @param targetKey
	 * @return true if the registry key is defined
	 */
    public boolean isRegistryKeyDefined( WindowsRegistryKey targetKey );

	/**
	 * Build up a registry key, as necessary
	 * 
	 * @param targetKey
	 * @return true if the targetKey could be created
	 */
    public boolean createRegistryKeyIfNeeded( WindowsRegistryKey targetKey );

	/**
	 * Delete a registry key
	 * 
	 * @param targetKey
	 * @return true if targetKey could be deleted
	 */
    public boolean deleteRegistryKeyIfExists( WindowsRegistryKey targetKey );

	/**
	 * Set a registry key/value combination
	 * 
	 * @param targetKey
	 * @param targetValue
	 * @return true if targetkey/targetValue could be created
	 */
    public boolean setRegistryValue( WindowsRegistryKey targetKey, WindowsRegistryValue targetValue );

	/**
	 * Get a registry value
	 * 
	 * @param baseLocation
	 * @param valueName
	 * @return the value for the targetKey
	 */
    public WindowsRegistryValue getRegistryValue( WindowsRegistryKey baseLocation, String valueName );

	/**
	 * Given a base registry key, find all the subkeys
	 * 
	 * @param baseLocation
	 * @return the set of keys that are direct subkeys to the base key
	 */
    public Set<WindowsRegistryKey> getSubKeys( WindowsRegistryKey baseLocation );

	/**
	 * Remove a value that matches a particular subkey and value name
	 * 
	 * @param baseLocation
	 * @param valueName
	 * @return true if no value remains
	 */
	public boolean deleteRegistryValueIfExist(WindowsRegistryKey baseLocation,
			String valueName);
}

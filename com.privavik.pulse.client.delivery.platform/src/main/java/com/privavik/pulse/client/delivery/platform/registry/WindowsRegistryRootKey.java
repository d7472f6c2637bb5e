package com.privavik.pulse.client.delivery.platform.registry;

/**
 * Registry hierarchy's root; our Java implementation supports only these types of
 * registry.
 *
 */
public enum WindowsRegistryRootKey {
    /**
     * Root of hives accessible by the user.
     */
    HKEY_CURRENT_USER,
    
    /**
     * Root of hives that have system-wide nature
     */
    HKEY_LOCAL_MACHINE 
}

package com.privavik.pulse.client.delivery.platform.registry;

/**
 * Information that describes a Windows Registry key
 * 
 *
 */
public class WindowsRegistryKey {

    /**
     * Default character to fracture the registry key name into subkeys.
     */
    private static final char SPLITTER = '\\';

    /**
     * Top element of the hierarchy.
     */
	private WindowsRegistryRootKey m_root;
	
	/**
	 * Current key path, relative to {@link #m_root}
	 */
	private String m_path;
	
	/**
	 * Create an instance with a specified nesting within the registry
	 * 
	 * @param root root of the hierarchy to store values
	 * @param keyPath path to a sub-key relative to the
	 * {@link #m_root root}, with its parts separated by {@link #SPLITTER}
	 */
	public WindowsRegistryKey( WindowsRegistryRootKey root, String keyPath ) {
		m_root = root;
	    m_path = keyPath;
	}

	/**
	 * Retrieve a sub-key relative to this one
	 * 
	 * @param subKeyName name of the sub-key
	 * @return the sub-key
	 */
	public WindowsRegistryKey subkey( String subKeyName ) {
	    String subKeyPath = makePath(subKeyName);
	    return new WindowsRegistryKey( m_root, subKeyPath);
	}

	/**
	 * Compute sub-key's full path within this registry
	 * 
	 * @param subKeyName key's name relative to the this instance's path within {@link #m_root root}'s
	 * hierarchy;
	 * @return path relative to the {@link #m_root root}, without the root itself
	 */
	public String makePath( String subKeyName ) {
	    StringBuffer subKeyPath = new StringBuffer(m_path);
	    // An empty path means this key is the root itself, so no separator goes in front. For
	    // example, "" plus "Software" gives "Software", and "Software" plus "Pulse" gives
	    // "Software\Pulse".
	    if ( ! "".equals(m_path)) {
		    subKeyPath.append(SPLITTER);
	    }
	    subKeyPath.append(subKeyName);		
	    return subKeyPath.toString();
	}

	/**
	 * Compute the simple name of this key without a path
	 * 
	 * @return a simple key name; not absolute from the root
	 */
	public String getName() {
		// With no separator, lastIndexOf returns -1 and substring(0) returns the whole path.
		// "Software\Pulse" gives "Pulse", "Software" gives "Software", and an empty path gives "".
		return m_path.substring( 1 + m_path.lastIndexOf( SPLITTER ) );
	}

	/**
	 * Retrieve a key's path, without the {@link #m_root root}'s name.
	 * 
	 * @return registry key path, relative to the root
	 */
	public String getPath() {
		return m_path;
	}

	/**
	 * 
	 * @return the {@link #m_root root} of the hierarchy
	 */
	public WindowsRegistryRootKey getRootKey() {
		return m_root;
	}

	/**
	 * @return full path of this key with the root
	 */
	@Override
	public String toString() {
		StringBuffer allThings = new StringBuffer( m_root.toString() );
		// A key at the root prints as the bare root name, for example "HKEY_CURRENT_USER", with no
		// trailing backslash.
		if ( ! "".equals( m_path ) ) {
			allThings.append( SPLITTER );
			allThings.append( m_path );
		}
		return allThings.toString();
	}
}

/*
 * Names the two GUID operations and picks one from parsed command-line options.
 */
package com.privavik.pulse.tools.installer.license;

import org.apache.commons.cli2.CommandLine;

public enum InstallerGUIDAction {
    ALLOCATE, AUTHORIZE;
    
    /**
     * --allocate wins when both options are given, and neither option gives null.
     */
    public static InstallerGUIDAction from( CommandLine commandLine ) {
        if ( commandLine.hasOption( "--allocate" ) )
            return ALLOCATE;
        else if ( commandLine.hasOption( "--authorize" ) )
            return AUTHORIZE;
        return null;
    }
}

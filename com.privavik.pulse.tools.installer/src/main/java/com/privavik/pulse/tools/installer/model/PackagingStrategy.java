/*
 * Chooses whether a build makes an installer, an archive or both, and can derive that choice from
 * a boolean or a system property.
 */
package com.privavik.pulse.tools.installer.model;

public enum PackagingStrategy {
	CREATE_INSTALLER,
	CREATE_ARCHIVE,
	CREATE_BOTH;
	
	/**
	 * Only CREATE_ARCHIVE skips packaging; CREATE_BOTH still packages and also archives.
	 */
	public boolean isSkipPackaging() {
		if( this == CREATE_ARCHIVE )
			return true;
		else
			return false;
	}
	
	public boolean isCreateArchive() {
		if( this == CREATE_ARCHIVE || this == CREATE_BOTH )
			return true;
		else
			return false;
	}
	
	/**
	 * The property must be exactly the string true, so an unset property or a value such as TRUE
	 * gives CREATE_INSTALLER.
	 */
	public static PackagingStrategy fromDevMode() {
		return fromDevMode( "true".equals(System.getProperty("installers.dev.mode")));
	}
	
	public static PackagingStrategy fromDevMode( boolean isDevMode ) {
		if( isDevMode )
			return PackagingStrategy.CREATE_ARCHIVE;
		else
			return PackagingStrategy.CREATE_INSTALLER;
	}
	
	public static PackagingStrategy fromSkipPackaging() {
		return fromSkipPackaging( "true".equals(System.getProperty("pulse.skip.packaging")));
	}	
	
	public static PackagingStrategy fromSkipPackaging( boolean skipPackaging ) {
		if( skipPackaging )
			return PackagingStrategy.CREATE_ARCHIVE;
		else
			return PackagingStrategy.CREATE_INSTALLER;
	}
}

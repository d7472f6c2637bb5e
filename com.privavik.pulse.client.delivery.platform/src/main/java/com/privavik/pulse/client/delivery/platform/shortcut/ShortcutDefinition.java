/*
 * Describes one shortcut to create or keep in sync: the executable it starts, as a path relative
 * to an install folder, plus its name, group, description, icon and arguments, and the package and
 * profile it belongs to. The constructors chain into one another, and the profile-based ones take
 * the install folder and profile id from an IProfile. The no-argument constructor leaves every
 * object field null and uninstallNeedArgs true. Some accessor pairs are aliases over a single
 * field, so setting one name changes what the other returns. clone copies field by field.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;
import java.util.Date;

import org.eclipse.equinox.p2.engine.IProfile;

public class ShortcutDefinition  {
  
  
	private File installDir;
	private String group;
	private String description;
	private byte[] iconBytes;
	private String name;
	/**
	 * getExecutablePath and setExecutablePath read and write this same field, and nothing joins it
	 * with installDir.
	 */
	private String relativeExecutablePath;
	private File brandedIconFile = null;
	private String arguments;
	private File overriddenShortcutLocation;
	private ShortcutType type;
	/**
	 * Shared with getBlueprintId and setBlueprintId, so the package id and the blueprint id are
	 * always the same value.
	 */
	private String packageID;
	/**
	 * Read and written both by getBundleJRE/setBundleJRE and by getBundleJREDir/setBundleJREDir.
	 */
	private String bundleJRE;
	private String profileId;
	private Date iconPropLastModified;
	/**
	 * Starts true in every constructor; only setUninstallNeedArgs, or cloning an object already
	 * set to false, makes it false.
	 */
	private boolean uninstallNeedArgs = true;

  public ShortcutDefinition()
	{
		super();
	}
	
	public ShortcutDefinition( String packageID, String name, String description, File installDir,String relativeExecutablePath, String group, byte[] iconBytes, Date createdTimestamp, ShortcutType type )
	{
	  this();
	  this.packageID = packageID;
	  this.relativeExecutablePath = relativeExecutablePath;
		this.installDir = installDir;
		this.group = group;
		this.description = description;
		this.iconBytes = iconBytes;
		this.name = name;
		this.type = type;
	}

	/**
	 * A shortcut to an executable of an installed profile; the executable is relative to the
	 * profile's install folder.
	 */
	public ShortcutDefinition(String name, String description, IProfile profile, String executable, String group, byte[] iconBytes, Date iconPropLastModified, ShortcutType type) {
		// packageID is passed as null, so getPackageID returns null until it is set. The install
		// folder comes from the profile's PROP_INSTALL_FOLDER property, and new File throws
		// NullPointerException if the profile lacks that property. Example: a profile installed in
		// /opt/app with executable bin/run gives installDir /opt/app and relativeExecutablePath
		// bin/run.
		this(null, name, description, new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)), executable, group, iconBytes, iconPropLastModified, type);
		this.profileId = profile.getProfileId();
		// The delegated constructor does not keep its Date argument, so the timestamp is stored
		// here after delegation.
		this.iconPropLastModified = iconPropLastModified;
	}

	public ShortcutDefinition(IProfile profile, String executable, String group, byte[] iconBytes, Date iconPropLastModified, ShortcutType type) {
		// Same as the named form, with both name and description null.
		this(null, null, profile, executable, group, iconBytes, iconPropLastModified, type);
	}

	@Override
	public ShortcutDefinition clone() {
	  // Starts from the no-argument constructor and then overwrites every field, uninstallNeedArgs
	  // included. Only references are copied, so writing into the getIconBytes array of either
	  // object shows on the other, and the same holds for the Date.
	  ShortcutDefinition copy = new ShortcutDefinition();
	  copy.installDir = installDir;
	  copy.group = group;
	  copy.description = description;;
	  copy.iconBytes = iconBytes;
	  copy.name = name;;
	  copy.relativeExecutablePath = relativeExecutablePath;
	  copy.brandedIconFile = brandedIconFile;
	  copy.arguments = arguments;
	  copy.overriddenShortcutLocation = overriddenShortcutLocation;
	  copy.type = type;
	  copy.packageID = packageID;
	  copy.bundleJRE = bundleJRE;
	  copy.profileId = profileId;
	  copy.iconPropLastModified = iconPropLastModified;
	  copy.uninstallNeedArgs = uninstallNeedArgs;
	  return copy;
	}

	public void setBrandedIconFile(File brandedIconFile) {
		this.brandedIconFile = brandedIconFile;
	}

	public File getBrandedIconFile() {
		return brandedIconFile;
	}

	public String getRelativeExecutablePath() {
		return relativeExecutablePath;
	}

	public void setRelativeExecutablePath(String relativeExecutablePath) {
		this.relativeExecutablePath = relativeExecutablePath;
	}

	public File getInstallDir() {
		return installDir;
	}

	public void setInstallDir(File installDir) {
		this.installDir = installDir;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getIconBytes() {
		return iconBytes;
	}

	public void setIconBytes(byte[] iconBytes) {
		this.iconBytes = iconBytes;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArguments() {
		return arguments;
	}
	
	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	/**
	 * Gets the overridden shortcut location.
	 * @return overridden shortcut location or <code>null</code> if not overridden.
	 */
	public File getOverriddenShortcutLocation() {
		return overriddenShortcutLocation;
	}

	/**
	 * Sets the shortcut location overriding the default
	 * @param overriddenShortcutLocation
	 */
	public void setOverriddenShortcutLocation(
			File overriddenShortcutLocation) {
		this.overriddenShortcutLocation = overriddenShortcutLocation;
	}

	public ShortcutType getType() {
		return type;
	}

	public void setType(ShortcutType type) {
		this.type = type;
	}

  public String getPackageID() {
    return packageID;
  }

  public void setPackageID( String packageID ) {
    this.packageID = packageID;
  }
  
  public String getBundleJRE() {
    return this.bundleJRE;
  }
  
  public void setBundleJRE(String bunldeJRE) {
    this.bundleJRE = bunldeJRE;
  }

  /** The blueprint a shortcut belongs to is the package it is kept under. */
  public String getBlueprintId() {
    return packageID;
  }

  public void setBlueprintId(String blueprintId) {
    // Writes the same field as setPackageID; when both are called, only the last value remains.
    this.packageID = blueprintId;
  }

  public String getExecutablePath() {
    return relativeExecutablePath;
  }

  public void setExecutablePath(String executablePath) {
    this.relativeExecutablePath = executablePath;
  }

  public String getBundleJREDir() {
    return bundleJRE;
  }

  public void setBundleJREDir(String bundleJREDir) {
    this.bundleJRE = bundleJREDir;
  }

  public String getProfileId() {
    return profileId;
  }

  public void setProfileId(String profileId) {
    this.profileId = profileId;
  }

  public Date getIconPropLastModified() {
    return iconPropLastModified;
  }

  public void setIconPropLastModified(Date iconPropLastModified) {
    this.iconPropLastModified = iconPropLastModified;
  }

  /** Whether an uninstaller shortcut passes the profile to its executable as arguments. */
  public boolean isUninstallNeedArgs() {
    return uninstallNeedArgs;
  }

  public void setUninstallNeedArgs(boolean uninstallNeedArgs) {
    this.uninstallNeedArgs = uninstallNeedArgs;
  }
}

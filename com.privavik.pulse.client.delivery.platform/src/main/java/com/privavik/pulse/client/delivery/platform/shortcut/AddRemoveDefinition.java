/*
 * Plain mutable holder for one add/remove entry: a key suffix, a set of descriptive strings such
 * as name, icon, paths, publisher and help details, and a major/minor version pair. Nothing is
 * checked or formatted here; each setter stores its argument as given, null included, and each
 * getter returns the stored value. IShortcutServices takes one in registerAddRemove and returns
 * one from getAddRemoveDefinition.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

public class AddRemoveDefinition {
  
  /**
   * Same kind of string that getAddRemoveDefinition and unregisterAddRemove in IShortcutServices
   * take as their only argument; it stays null until setKeySuffix is called.
   */
  private String keySuffix;
  private String displayIcon;
  private String displayName;
  private String uninstallPath;
  private String installPath;
  private String publisher;
  private String displayVersion;
  private String helpLink;
  private String helpTelephone;
  private String readmeLocation;
  private String urlInfoAbout;
  private String comments;
  /**
   * Both version parts start at -1 instead of Java's default 0. A definition whose version setters
   * were never called therefore reads back -1, which differs from a real version such as 2.0
   * (major 2, minor 0).
   */
  private int versionMajor = -1;
  private int versionMinor = -1;
  
  public String getKeySuffix() {
    return keySuffix;
  }
  public void setKeySuffix( String keySuffix ) {
    this.keySuffix = keySuffix;
  }
  public String getDisplayName() {
    return displayName;
  }
  public void setDisplayName( String displayName ) {
    this.displayName = displayName;
  }
  public String getUninstallPath() {
    return uninstallPath;
  }
  public void setUninstallPath( String uninstallPath ) {
    this.uninstallPath = uninstallPath;
  }
  public String getInstallPath() {
    return installPath;
  }
  public void setInstallPath( String installPath ) {
    this.installPath = installPath;
  }
  public String getPublisher() {
    return publisher;
  }
  public void setPublisher( String publisher ) {
    this.publisher = publisher;
  }
  public String getDisplayVersion() {
    return displayVersion;
  }
  public void setDisplayVersion( String displayVersion ) {
    this.displayVersion = displayVersion;
  }
  public String getHelpLink() {
    return helpLink;
  }
  public void setHelpLink( String helpLink ) {
    this.helpLink = helpLink;
  }
  public String getHelpTelephone() {
    return helpTelephone;
  }
  public void setHelpTelephone( String helpTelephone ) {
    this.helpTelephone = helpTelephone;
  }
  public String getReadmeLocation() {
    return readmeLocation;
  }
  public void setReadmeLocation( String readmeLocation ) {
    this.readmeLocation = readmeLocation;
  }
  public String getUrlInfoAbout() {
    return urlInfoAbout;
  }
  public void setUrlInfoAbout( String urlInfoAbout ) {
    this.urlInfoAbout = urlInfoAbout;
  }
  public int getVersionMajor() {
    return versionMajor;
  }
  public void setVersionMajor( int versionMajor ) {
    this.versionMajor = versionMajor;
  }
  public int getVersionMinor() {
    return versionMinor;
  }
  public void setVersionMinor( int versionMinor ) {
    this.versionMinor = versionMinor;
  }
  public String getDisplayIcon() {
    return displayIcon;
  }
  public void setDisplayIcon( String displayIcon ) {
    this.displayIcon = displayIcon;
  }
  public String getComments() {
    return comments;
  }
  public void setComments( String comments ) {
    this.comments = comments;
  }
}

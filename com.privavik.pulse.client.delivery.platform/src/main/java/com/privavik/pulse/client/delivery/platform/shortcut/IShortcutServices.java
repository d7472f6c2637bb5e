package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IShortcutServices {
  
  public static final String WINDOWS_STARTMENU_PROGRAMGROUP = "startmenu.programgroup";
  public static final String WINDOWS_DESKTOP_SHORTCUT = "desktop.shortcut";
  public static final String LINUX_SCRIPTS_FOLDER = "scripts.folder";
  public static final String OSX_APPLICATION_FOLDER = "application.folder";
  
  /**
   * The leading and trailing slashes let it sit between a root and a file name without extra
   * separators.
   */
  public static final String BRANDING_IMAGE_LOCATION = "/configuration/";
  
  public String getBinaryPropertySuffix();

  /**
   * Delete all existing shortcuts.
   */
  public void deleteShortcuts( String packageId );
  
  /**
   * Remove all shortcuts that have metadata related to a given 
   * package. Insert new shortcuts into a container.
   */
  public void syncShortcuts(String packageId, List<ShortcutDefinition> definitions); 
  
  /**
   * Return the shortcut name for a given product key
   */
  public String getShortcutName( String productKey );
  
  /**
   * The outcome is returned as an IStatus. The key suffix ties this entry to unregisterAddRemove
   * and getAddRemoveDefinition.
   */
  public IStatus registerAddRemove( AddRemoveDefinition definition ); 
  
  public IStatus unregisterAddRemove( String keySuffix );
  
  public AddRemoveDefinition getAddRemoveDefinition( String keySuffix );
  
  /**
   * Captures a package's shortcut state so restoreShortcutDefinitions can put it back. Both calls
   * report through the monitor and may throw CoreException.
   */
  public IUndoShortcutsDefinition getUndoShortcutsDefinition( String packageId, IProgressMonitor monitor ) throws CoreException;
  
  public void restoreShortcutDefinitions( IUndoShortcutsDefinition undoDefinition, IProgressMonitor monitor ) throws CoreException;
  
  public File getShortcutsRootDir(String packageId);

  public boolean hasCoexistentProfile( String shortcutName );
  
  /**
   * Change icon and description of the shortcuts that point to a matching executable.
   */
  void updateShortcutsMatchingEXE( String executablePath, File relativeExecutablePath, String packageID, String displayName,  String groupName, byte[] iconData, String description );  

  /**
   * As syncShortcuts, and also keeps the uninstaller shortcut given (none when null).
   */
  public void syncShortcuts(String packageId, List<ShortcutDefinition> definitions, ShortcutDefinition uninstallerDefinition);

  public void createLauncherShortcut(ShortcutDefinition definition);

  public void createLauncherUninstallShortcut(ShortcutDefinition definition);

  public void removeUninstallerShortcut(String profileId);

  /**
   * @return the executable the uninstaller shortcut of a package starts, or null if it has none
   */
  public File getUninstallerTarget(String packageId);
}

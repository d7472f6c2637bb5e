/*
 * Collects shortcut files or folders in a set and deletes them all in one call, reporting which
 * ones are gone. deleteAllFiles empties the set afterwards, whether or not each deletion
 * succeeded.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the set of launch shortcuts that can be deleted together.
 */
public class WellKnownShortcuts {
  private Set<File> launchShortcuts = new HashSet<File>();

  public WellKnownShortcuts() {
  }
  
  public WellKnownShortcuts(WellKnownShortcuts copy) {
    launchShortcuts = new HashSet<File>(copy.launchShortcuts);
  }

  public Set<File> getLaunchShortcuts() {
    // Returns the live set, not a copy, so changes made by the caller change this object.
    return launchShortcuts;
  }

  public void addLaunchShortcut(File path) {
    launchShortcuts.add(path);
  }

  public boolean hasLaunchShortcuts() {
    return !launchShortcuts.isEmpty();
  }
  
  public Set<File> deleteAllFiles() {
    Set<File> deleted = new HashSet<File>();
    if(!launchShortcuts.isEmpty()) {  // fast exit
      for (File location : launchShortcuts) {
        if (recursiveDelete(location))
          deleted.add(location);
      }
      launchShortcuts.clear();
      return deleted;
    }
    return deleted;
  }
  
  public void setLaunchShortcuts(Set<File> launchShortcuts) {
    // Adopts the given set itself, so a later deleteAllFiles also clears it for the caller.
    this.launchShortcuts = launchShortcuts;
  }
  
  private final static boolean recursiveDelete(File f) {
    // deletes the file or whole directory tree; a missing file counts as deleted
    if (f!=null && f.exists()) {
      if (f.isDirectory()) {
          File[] children = f.listFiles();
          for (int i=0; children!=null && i<children.length; i++) {
              recursiveDelete(children[i]);
          }
      }
      // Children are deleted first because File.delete fails on a non-empty folder; if any child
      // remains, this delete fails and returns false.
      return f.delete();
    }
    return true;
  }
  
}

/*
 * Public mutable fields for one shortcut. The working directory defaults to the JVM temp dir, the
 * location type to null and the icon index to 0.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;

public class CreateShortcutRequest {

  public File iconFile;
  
  public File command;

  public File workingDir = new File(System.getProperty("java.io.tmpdir")); 

  public String name;
  
  public String group;
  
  public String description;
  
  public String arguments;
  
  public ShortcutLocation type = null;
  
  public int iconIndex = 0;
}

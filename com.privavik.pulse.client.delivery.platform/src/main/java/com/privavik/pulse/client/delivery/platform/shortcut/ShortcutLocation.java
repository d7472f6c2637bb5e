/*
 * Each location carries a fixed int code, 1 to 4 in declaration order, read back through getValue.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

public enum ShortcutLocation {
  DESKTOP       (0x1),
  PROGRAM_MENU  (0x2),
  START_MENU    (0x3),
  STARTUP       (0x4);
  
  
  private final int value;
  ShortcutLocation(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }
  
}

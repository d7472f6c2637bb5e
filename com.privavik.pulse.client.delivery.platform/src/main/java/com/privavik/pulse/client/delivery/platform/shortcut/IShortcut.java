/*
 * Minimal handle to a shortcut: read its name or delete it.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

public interface IShortcut {
  String getName();
  void delete();
}

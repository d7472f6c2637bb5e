/*
 * Blueprint id holder that IShortcutServices returns and later restores.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

public interface IUndoShortcutsDefinition {
  void setBlueprintId( String blueprintId );
  String getBlueprintId();
}

/*
 * Outcome recorded in a ShortcutSyncResult: created, changed or up to date.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

public enum ShortcutSyncResultAction {
  CREATED,
  CHANGED,
  UP_TO_DATE
}

/*
 * Two shortcut kinds, stored in ShortcutDefinition's type field.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

public enum ShortcutType {

	PRIMARY, SECONDARY
}

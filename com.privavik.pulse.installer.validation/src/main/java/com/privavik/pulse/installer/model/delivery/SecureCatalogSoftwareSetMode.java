/*
 * Two-valued choice between including and excluding the items in a set.
 */
package com.privavik.pulse.installer.model.delivery;

public enum SecureCatalogSoftwareSetMode {
	INCLUDE_ITEMS_IN_SET, EXCLUDE_ITEMS_IN_SET
}

/*
 * Package-private enum with the single constant NAME.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

enum UsedInColumns
{
    NAME
}

/*
 * Marks admin pages that should show the Get Packs button.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

public interface IShowGetPacks { 
    // marker interface
}

/*
 * A dash container that also exposes the contents home it serves.
 */
package com.privavik.pulse.installer.dash.ui.container;

public interface IDashContentsContainer extends IDashContainer {

    public IDashContentsHome getHome();

}

/*
 * Declares the title, description and message text keys for the installer-loading progress
 * display. Each key is bound through KeyMeta to the resource name it is looked up under.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadInstallersProgressKeys extends ConsumedKeySet {

    @KeyMeta(name = "load.installers.progress.title")
    TextKey TITLE = new TextKey();

    @KeyMeta(name = "load.installers.progress.description")
    TextKey DESCRIPTION = new TextKey();

    @KeyMeta(name = "load.installers.progress.message")
    TextKey MESSAGE = new TextKey();

}

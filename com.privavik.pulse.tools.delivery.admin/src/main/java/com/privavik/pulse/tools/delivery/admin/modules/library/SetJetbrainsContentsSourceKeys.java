/*
 * Declares the text key for this page's title, bound to its configuration name.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface SetJetbrainsContentsSourceKeys extends ConsumedKeySet
{
    @KeyMeta(name = "set.jetbrains.contents.source.page.title")
    public TextKey TITLE = new TextKey();

}

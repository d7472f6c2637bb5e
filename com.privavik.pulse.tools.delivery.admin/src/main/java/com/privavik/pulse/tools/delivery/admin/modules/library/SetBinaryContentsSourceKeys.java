package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Used by the SetBinaryContentsSourceModule and dependent classes to retrieve
 * keys from the IConfiguration context.
 */
public interface SetBinaryContentsSourceKeys extends ConsumedKeySet {

    /**
     * Configuration key for the title shown on the add-file page.
     */
    @KeyMeta(name = "set.binary.contents.source.page.title")
    public final TextKey TITLE = new TextKey();

}

/*
 * Declares the configuration keys for the missing-descriptors warning: a title, a description, an
 * image, a message and a checkbox text. Four are text keys and one is an image key, each looked up
 * by its KeyMeta name.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * MissingDescriptors module config keys
 */
public interface MissingDescriptorsKeys extends ConsumedKeySet {

    @KeyMeta(name = "missing.descriptors.title")
    TextKey MISSING_DESCRIPTOR_TITLE = new TextKey();

    @KeyMeta(name = "missing.descriptors.description")
    TextKey MISSING_DESCRIPTOR_DESCRIPTION = new TextKey();

    @KeyMeta(name = "missing.descriptors.image")
    ImageKey MISSING_DESCRIPTOR_IMAGE = new ImageKey();

    @KeyMeta(name = "missing.descriptors.message")
    TextKey MISSING_DESCRIPTOR_MESSAGE = new TextKey();

    /**
     * Label of the checkbox the user must tick before the warning page lets them proceed.
     */
    @KeyMeta(name = "missing.descriptors.check")
    TextKey MISSING_DESCRIPTOR_CHECK_MESSAGE = new TextKey();

}

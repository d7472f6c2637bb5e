/*
 * Declares three keys for the shell background, two images and one text, each tied to a
 * configuration name through KeyMeta, inside an interface that extends ConsumedKeySet.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DashKeys extends ConsumedKeySet {

    @KeyMeta(name="shell.background.overlay.image")    
    public static final ImageKey BACKGROUND_OVERLAY_IMAGE = new ImageKey();
    
    /**
     * A TextKey rather than an ImageKey, so this value is read as text and not as an image.
     */
    @KeyMeta(name="shell.background.overlay.location")    
    public static final TextKey BACKGROUND_OVERLAY_LOCATION = new TextKey();
    
    @KeyMeta(name="shell.background.logo")    
    public static final ImageKey BACKGROUND_LOGO = new ImageKey();
}

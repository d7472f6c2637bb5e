/*
 * Localization keys for the page where the software to expose is chosen. Each constant is a
 * TextKey or ImageKey whose KeyMeta name is the name it is looked up under. They cover the page
 * title and message, the software column header and image, and the select-all and deselect-all
 * texts. Extending ConsumedKeySet marks the set as keys consumed by the installer framework.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseExposedSoftwareKeys extends ConsumedKeySet {

	@KeyMeta(name = "choose.exposed.software.page.title")
	public static final TextKey TITLE = new TextKey();

	@KeyMeta(name = "choose.exposed.software.page.message")
	public static final TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "choose.exposed.software.software.column")
	public static final TextKey SOFTWARE_COLUMN = new TextKey();
        
        @KeyMeta(name = "choose.exposed.software.software.image")
	public static final ImageKey SOFTWARE_IMAGE = new ImageKey();
        
        @KeyMeta(name = "choose.exposed.software.select.all.text")
    public static final TextKey SELECT_ALL_TEXT = new TextKey();
    
    @KeyMeta(name = "choose.exposed.software.deselect.all.text")
    public static final TextKey DESELECT_ALL_TEXT = new TextKey();

}

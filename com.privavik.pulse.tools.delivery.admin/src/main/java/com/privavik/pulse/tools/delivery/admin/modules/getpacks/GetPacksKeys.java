/*
 * Declares the configuration key get.packs.xml.url as a text key in a consumed key set.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface GetPacksKeys extends ConsumedKeySet
{
	
	@KeyMeta(name="get.packs.xml.url")
	TextKey XML_URL = new TextKey();
	
}

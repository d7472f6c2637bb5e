/*
 * Declares the pack-choice page's title and message text keys, each bound by @KeyMeta to its
 * configuration key name for the installer to fill.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.modules;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseMyEclipsePackKeys extends ConsumedKeySet {

	@KeyMeta(name = "choose.myeclipse.pack.title")
	public TextKey TITLE = new TextKey();
	
	@KeyMeta(name = "choose.myeclipse.pack.message")
	public TextKey MESSAGE = new TextKey();

}

package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the check that no program uses the installed package.
 */
public interface CheckProfileLockKeys extends ConsumedKeySet {

	@KeyMeta(name = "check.profile.lock.message")
	TextKey LOCKED_MESSAGE = new TextKey();
}

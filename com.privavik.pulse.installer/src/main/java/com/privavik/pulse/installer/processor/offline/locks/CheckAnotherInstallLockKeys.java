package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the check that no other installer runs.
 */
public interface CheckAnotherInstallLockKeys extends ConsumedKeySet {

	@KeyMeta(name = "check.another.install.lock.message")
	TextKey RUNNING_MESSAGE = new TextKey();
}

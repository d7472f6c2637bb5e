/*
 * Declares the single text configuration key, named through KeyMeta, that the remote invocation
 * progress module lists as the configuration it consumes.
 */
package com.privavik.pulse.installer.module.cli.progress;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UnattendedConsoleProgressKeys extends ConsumedKeySet {

    @KeyMeta(name = "unattended.console.progress.message")
    public TextKey MESSAGE = new TextKey();
}

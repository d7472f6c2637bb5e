/*
 * Keys for the labels placed before the failure reason and before the log file location on
 * GenericErrorPage.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts every error page shows.
 */
public interface GenericErrorKeys extends ConsumedKeySet {

	@KeyMeta(name = "generic.error.reason")
	TextKey REASON = new TextKey();

	@KeyMeta(name = "generic.error.log")
	TextKey LOG = new TextKey();
}

/*
 * Immutable pairing of a shortcut link file with what syncing did to it.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;

public class ShortcutSyncResult {

	public final File link;
	public final ShortcutSyncResultAction action;

	public ShortcutSyncResult(File link, ShortcutSyncResultAction action) {
		this.link = link;
		this.action = action;
	}

}

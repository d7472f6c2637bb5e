/*
 * Subtype of VersionedModelObjectChanges that adds nothing; its constructor passes the icon, title
 * and subtitle keys straight to the parent.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;

public class NotificationChange extends VersionedModelObjectChanges {

	public NotificationChange(ImageKey icon, TextKey title, TextKey subtitle) {
		super(icon, title, subtitle);
	}

}

/*
 * Immutable display entry for one changed part of a versioned object: an image key plus title and
 * subtitle text keys, set in the constructor and only read afterwards.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;

public class VersionedModelObjectChanges extends ModelObject {

	private final ImageKey image;
	private final TextKey title;
	private final TextKey subTitle;

	public VersionedModelObjectChanges(ImageKey image, TextKey title, TextKey subtitle) {
		this.title = title;
		this.image = image;
		this.subTitle = subtitle;
	}

	public ImageKey getImage() {
		return image;
	}

	public TextKey getTitle() {
		return title;
	}

	public TextKey getSubTitle() {
		return subTitle;
	}
}

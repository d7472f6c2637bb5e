package com.privavik.pulse.common.delivery.model;

import java.util.SortedSet;

/**
 * A branding that holds images in several sizes.
 */
public interface IImagesSource {

	SortedSet<SizedImage> getImages();
}

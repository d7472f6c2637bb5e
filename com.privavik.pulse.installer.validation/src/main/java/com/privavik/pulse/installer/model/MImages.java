/*
 * A keyed value holding a list of image entries, in the order given.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MImages extends MKeyedValue {

	private ArrayList<MImagesEntry> images;

	public ArrayList<MImagesEntry> getImages() {
		return images;
	}

	public void setImages(ArrayList<MImagesEntry> images) {
		this.images = images;
	}
}

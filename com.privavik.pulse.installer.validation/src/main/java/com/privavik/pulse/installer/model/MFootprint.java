/*
 * Gives a footprint's unpacked size, null when unknown, and the list of content entries that make
 * it up, in the order given.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MFootprint {

	private Long unpackedSize;
	private ArrayList<MFootprintContents> contents;

	public Long getUnpackedSize() {
		return unpackedSize;
	}

	public void setUnpackedSize(Long unpackedSize) {
		this.unpackedSize = unpackedSize;
	}

	public ArrayList<MFootprintContents> getContents() {
		return contents;
	}

	public void setContents(ArrayList<MFootprintContents> contents) {
		this.contents = contents;
	}
}

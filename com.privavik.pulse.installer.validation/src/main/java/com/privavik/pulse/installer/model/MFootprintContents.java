/*
 * One entry of a footprint: an id, a source, a target path and a filter. Its chmod entries keep
 * the order given, while its exclude patterns are kept sorted and without duplicates.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.SortedSet;

public class MFootprintContents {

	private String id;
	private String src;
	private String path;
	private String filter;
	private ArrayList<MFootprintContentsChmod> chmods;
	/**
	 * Because this is a sorted set and MFootprintContentsExclude compares by pattern text, two
	 * excludes with the same pattern, or both with null, count as one.
	 */
	private SortedSet<MFootprintContentsExclude> excludes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public ArrayList<MFootprintContentsChmod> getChmods() {
		return chmods;
	}

	public void setChmods(ArrayList<MFootprintContentsChmod> chmods) {
		this.chmods = chmods;
	}

	public SortedSet<MFootprintContentsExclude> getExcludes() {
		return excludes;
	}

	public void setExcludes(SortedSet<MFootprintContentsExclude> excludes) {
		this.excludes = excludes;
	}
}

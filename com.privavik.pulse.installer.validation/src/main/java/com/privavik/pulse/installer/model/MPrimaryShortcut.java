/*
 * Launch arguments, description and icons of a shortcut, held as plain bean properties. Each
 * setter stores the given collection itself, so later changes through a getter show up in the
 * object.
 */
package com.privavik.pulse.installer.model;

import java.util.List;
import java.util.SortedSet;

public class MPrimaryShortcut {

	private List<String> arguments;
	private String description;
	/**
	 * Null until set; the getter hands out the same set instance that was stored.
	 */
	private SortedSet<MIcon> icons;

	public List<String> getArguments() {
		return arguments;
	}

	public void setArguments(List<String> arguments) {
		this.arguments = arguments;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SortedSet<MIcon> getIcons() {
		return icons;
	}

	public void setIcons(SortedSet<MIcon> icons) {
		this.icons = icons;
	}
}

package com.privavik.secure.jetbrains.plugin.inspector.model;

/**
 * The id of a plug-in, as its descriptor names it; ids with the same text are equal.
 */
public class PluginId extends com.intellij.openapi.extensions.PluginId {

	public PluginId(String idString) {
		super(idString);
	}

	public boolean equals(Object other) {
		return other instanceof PluginId && getIdString().equals(((PluginId) other).getIdString());
	}

	public int hashCode() {
		return getIdString().hashCode();
	}
}

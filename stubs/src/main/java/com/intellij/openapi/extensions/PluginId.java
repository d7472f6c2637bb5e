/* Small stand-in for the IntelliJ platform API, which no registry serves; written from its callers in this repository. */
package com.intellij.openapi.extensions;

/** The id of a plug-in, as its descriptor names it. */
public class PluginId {

	private final String idString;

	public PluginId(String idString) {
		this.idString = idString;
	}

	public String getIdString() {
		return idString;
	}

	public String toString() {
		return idString;
	}
}

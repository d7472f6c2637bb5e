/* Small stand-in for the IntelliJ platform API, which no registry serves; written from its callers in this repository. */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

/** What a plug-in's descriptor (META-INF/plugin.xml) says about it; only the id is used here. */
public interface IdeaPluginDescriptor {

	PluginId getPluginId();
}

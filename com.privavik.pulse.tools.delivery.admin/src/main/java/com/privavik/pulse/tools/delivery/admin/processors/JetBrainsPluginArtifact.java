/*
 * Value holder pairing a p2 artifact key with its install filter, plugins path, IntelliJ plugin
 * descriptor, target architecture and a jar flag. Each field is set once in the constructor and
 * returned unchanged by its getter; nothing is validated or derived.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.intellij.ide.plugins.IdeaPluginDescriptor;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;

class JetBrainsPluginArtifact {

  private final IArtifactKey key;
  private final IMatchExpression<IInstallableUnit> filter;
  private final String pluginsPath;
  private final JetbrainsLibraryArchitectures arch;
  private final IdeaPluginDescriptor descriptor;
  /**
   * Supplied by the caller; this class never inspects the key or path to work it out.
   */
  private final boolean isJar;

  /**
   * Nothing here checks that the filter and the architecture agree, or that any argument is
   * non-null; callers supply consistent values.
   */
  public JetBrainsPluginArtifact(IArtifactKey key,
                                 IMatchExpression<IInstallableUnit> filter,
                                 String pluginsPath,
                                 IdeaPluginDescriptor descriptor,
                                 JetbrainsLibraryArchitectures arch,
                                 boolean isJar) {
    this.key = key;
    this.filter = filter;
    this.pluginsPath = pluginsPath;
    this.descriptor = descriptor;
    this.arch = arch;
    this.isJar = isJar;
  }

  public JetbrainsLibraryArchitectures getArchitecture() {
    return arch;
  }

  public IArtifactKey getKey() {
    return key;
  }

  public IMatchExpression<IInstallableUnit> getFilter() {
    return filter;
  }

  public String getPluginsPath() {
    return pluginsPath;
  }

  public IdeaPluginDescriptor getDescriptor() {
    return descriptor;
  }

  public boolean isJar() {
    return isJar;
  }

}

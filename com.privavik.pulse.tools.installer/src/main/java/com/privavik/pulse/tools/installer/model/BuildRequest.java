/*
 * Bundles the inputs of one installer build (directories, target, definition, parameters, versions
 * and the shared result) and opens the p2 artifact repository used as a cache. The constructor
 * loads that repository from the cache directory and creates it when loading fails;
 * reloadRepositories loads it again later. The definition exists in two forms: the one passed in,
 * and a version with defaults that callers set afterwards, which getConfigurationKeys and
 * getBestAvailableDefinition depend on. Subclasses supply the installer name and whether bundle
 * artifacts exist.
 */
package com.privavik.pulse.tools.installer.model;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.tools.installer.builder.InstallerBuildConfigurationKeys;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryFactory;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;

/**
 * A request to an installer builder. This class contains all the information necessary to perform the build, and it
 * explains details of how the build should occur.
 * 
 */
public abstract class BuildRequest {
    /**
     * Repository property set to true when the cache repository is created.
     */
    private static final String PUBLISH_PACK_FILES_AS_SIBLINGS = "publishPackFilesAsSiblings";
    private final File baseDirectory;
    private final File cacheDirectory;
    private final File updateSiteDirectory;
    private final File bundledJre;
    private SimpleArtifactRepository cacheRepository;
    private final MInstallerTarget target;
    private final MInstallerDefinition definition;
    private final BaseResult result;
    private final File definitionDirectory;
    private final Map<String, String> parameters;
    private Version internalVersion;
    private String publicVersion;
    private InstallerBuildConfigurationKeys configurationKeys;
    private boolean incremental = true;
    /**
     * Read once per request from the system property pulse.timing.statistics; only the exact
     * string "true" turns it on.
     */
    private boolean timingStatistics = "true".equals(System.getProperty("pulse.timing.statistics"));
    /**
     * Becomes true the first time incremental mode is switched on and is never reset, unlike
     * incremental itself.
     */
    private boolean wasIncremental;
    private MInstallerDefinition definitionWithDefaults;
    private boolean createdOneMetaIU = false;

    public BuildRequest(File baseDirectory, File cacheDirectory, File updateSiteDirectory, MInstallerTarget target,
            MInstallerDefinition definition, File definitionDirectory, File bundledJre, Map<String, String> parameters,
            String publicVersion, Version internalVersion, BaseResult result) {
        this.baseDirectory = baseDirectory;
        this.cacheDirectory = cacheDirectory;
        this.updateSiteDirectory = updateSiteDirectory;
        this.target = target;
        this.definition = definition;
        this.definitionDirectory = definitionDirectory;
        this.bundledJre = bundledJre;
        this.parameters = parameters;
        this.publicVersion = publicVersion;
        this.internalVersion = internalVersion;
        this.result = result;

        // Any exception from here, whether loading fails or the loaded repository is not a
        // SimpleArtifactRepository, sends control to the creation path below.
        IArtifactRepositoryManager repositoryManager = P2Provider.service(IArtifactRepositoryManager.class);
        SimpleArtifactRepository cache = null;
        try {
            cache = (SimpleArtifactRepository) repositoryManager.loadRepository(cacheDirectory.toURI(),
                    new NullProgressMonitor());
        } catch (Exception e) {
            // no cache repository yet, so create one and load it again
            SimpleArtifactRepositoryFactory factory = new SimpleArtifactRepositoryFactory();
            factory.setAgent(P2Provider.getAgent());
            Map<String, String> properties = new HashMap<String, String>();
            properties.put(PUBLISH_PACK_FILES_AS_SIBLINGS, Boolean.TRUE.toString());
            cache = (SimpleArtifactRepository) factory.create(cacheDirectory.toURI(),
                    "Artifacts Cache", "org.eclipse.equinox.p2.artifact.repository.simpleRepository", properties);

            try {
                // Only an AbstractRepositoryManager gets this step; with any other manager, the
                // reload goes ahead directly.
                if (repositoryManager instanceof AbstractRepositoryManager) {
                    P2Accessor.AbstractRepositoryManager_clearNotFound(
                            (AbstractRepositoryManager) repositoryManager, cacheDirectory.toURI());
                }
                cache = (SimpleArtifactRepository) repositoryManager.loadRepository(cacheDirectory.toURI(),
                        new NullProgressMonitor());
            } catch (ProvisionException e1) {
                // A failed reload is recorded in the shared result rather than thrown, and cache
                // keeps the repository returned by create.
                result.add(e1.getStatus());
            }
        }

        cacheRepository = cache;
    }

    public InstallerBuildConfigurationKeys getConfigurationKeys() {
        // Built on first call and then cached. It reads getDefinitionWithDefaults, so
        // setDefinitionWithDefaults must be called first; otherwise getConfiguration is called on
        // null. The source directory is the resource root of the definition as passed in, resolved
        // against the definition directory.
        if (configurationKeys == null) {
            File configurationSource = new File(definitionDirectory, definition
                    .getBuildSettings().getResourceRoot().getPath());
            configurationKeys = new InstallerBuildConfigurationKeys(getDefinitionWithDefaults().getConfiguration(),
                    configurationSource);
        }
        return configurationKeys;
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }

    public File getCacheDirectory() {
        return cacheDirectory;
    }

    public SimpleArtifactRepository getCacheRepository() {
        return cacheRepository;
    }

    public MInstallerTarget getTarget() {
        return target;
    }

    public MInstallerDefinition getDefinitionWithoutDefaults() {
        return definition;
    }

    public MInstallerDefinition getDefinitionWithDefaults() {
        return definitionWithDefaults;
    }

    public void setDefinitionWithDefaults(MInstallerDefinition definitionWithDefaults) {
        this.definitionWithDefaults = definitionWithDefaults;
    }

    public BaseResult getResult() {
        return result;
    }

    public abstract String getInstallerName();

    public abstract boolean hasInstallerBundleArtifacts();

    public Version getInternalVersion() {
        return internalVersion;
    }

    public File getDefinitionDirectory() {
        return definitionDirectory;
    }

    public File getBundledJre() {
        return bundledJre;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public File getUpdateSiteDirectory() {
        return updateSiteDirectory;
    }

    public String getPublicVersion() {
        return publicVersion;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        // Turning incremental off later does not clear wasIncremental, so a request that was
        // incremental at any point still reports it.
        this.incremental = incremental;
        if (incremental) {
            wasIncremental = true;
        }
    }

    public boolean isTimingStatistics() {
        return timingStatistics;
    }

    public boolean wasIncremental() {
        return wasIncremental;
    }

    public void reloadRepositories() {
        IArtifactRepositoryManager repositoryManager = P2Provider.service(IArtifactRepositoryManager.class);
        try {
            // Meant for use once the cache exists, so a load failure is thrown as
            // IllegalStateException, not added to the result as in the constructor.
            cacheRepository = (SimpleArtifactRepository) repositoryManager.loadRepository(cacheDirectory.toURI(),
                    new NullProgressMonitor());
        } catch (ProvisionException e) {
            throw new IllegalStateException("Unable to load the cache repository but it should already exist", e);
        }
    }

    public MInstallerDefinition getBestAvailableDefinition() {
        // Falls back to the definition as passed in until defaults have been set.
        return definitionWithDefaults != null ? definitionWithDefaults : definition;
    }

    public void setCreatedOneMetaIU(boolean state) {
        createdOneMetaIU = state;
    }

    public boolean getCreatedOneMetaIU() {
        return createdOneMetaIU;
    }

    /**
     * Public and not final, so a subclass can override it to skip copying the bundled JRE.
     */
    public boolean shouldCopyJRE() {
        return true;
    }

}

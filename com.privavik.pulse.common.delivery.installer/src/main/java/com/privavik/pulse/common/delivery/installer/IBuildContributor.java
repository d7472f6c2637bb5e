package com.privavik.pulse.common.delivery.installer;

import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;

import java.io.File;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Adds to the resolution, the installer settings or the online site of a package. Contributors are
 * registered under the extension point {@link #EXTENSION_POINT} with a "class" attribute.
 */
public interface IBuildContributor {

	String EXTENSION_POINT = "com.privavik.pulse.common.delivery.installer.buildContributors"; //$NON-NLS-1$

	/**
	 * @param requestedUnits the units the package asks for
	 * @param additionalUnits units to resolve as well
	 */
	void contributeToResolution(PackageResolution resolution, Set<IInstallableUnit> requestedUnits, Set<IInstallableUnit> additionalUnits);

	/**
	 * @param tempLocation the settings folder that goes into the built installers
	 */
	void contributeToInstallerSettings(PackageBuild build, File tempLocation);

	void contributeToOnlineSite(PackageResolution resolution, IMetadataRepository metadataRepository, IArtifactRepository artifactRepository) throws Exception;
}

package com.privavik.pulse.common.delivery.installer.build;

import com.privavik.pulse.common.delivery.installer.BuildContributors;
import com.privavik.pulse.common.delivery.installer.IBuildContributor;
import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.BuildInstaller;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Builds the installers of a resolved package. initialize reads the installer definition of the
 * primary pack and merges the package's own installer.xml into it, where there is one; build lets
 * the build contributors fill the settings folder and builds the named targets into the
 * "installers" folder of the build destination. Problems are added to the build's statuses.
 */
public class PackageBuildService {

	private final PackageBuild build;
	private final PackageResolution resolution;
	private final IMirrorURIProvider mirror;
	private PackagingStrategy packagingStrategy = PackagingStrategy.fromSkipPackaging();
	private MInstallerDefinition definition;
	private File baseDirectory;

	public PackageBuildService(PackageBuild build, PackageResolution resolution, IMirrorURIProvider mirror) {
		this.build = build;
		this.resolution = resolution;
		this.mirror = mirror;
	}

	public void setPackagingStrategy(PackagingStrategy packagingStrategy) {
		this.packagingStrategy = packagingStrategy;
	}

	public IMirrorURIProvider getMirror() {
		return mirror;
	}

	/**
	 * @param packDefinition the installer.xml of the primary pack
	 * @param packageDefinition the package's installer.xml, or null or a missing file for none
	 */
	public void initialize(File packDefinition, File packageDefinition, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		try {
			definition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(packDefinition);
			baseDirectory = packDefinition.getParentFile();
			progress.worked(1);
			if (packageDefinition != null && packageDefinition.isFile())
				definition.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(packageDefinition));
			progress.worked(1);
		} catch (Exception e) {
			definition = null;
			error("Could not read the installer definition of " + resolution.getDeliveryPackage().getId(), e); //$NON-NLS-1$
		} finally {
			progress.done();
		}
	}

	/**
	 * @param targets names of installer targets of the definition, e.g. "online-windows"
	 */
	public void build(Set<String> targets, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		try {
			if (definition == null) {
				error("The build was not initialized", null); //$NON-NLS-1$
				return;
			}
			File destination = build.getBuildContext().getDestinationDirectory();
			File settings = new File(destination, "settings"); //$NON-NLS-1$
			File installers = new File(destination, "installers"); //$NON-NLS-1$
			settings.mkdirs();
			installers.mkdirs();
			for (IBuildContributor contributor : BuildContributors.getContributors())
				contributor.contributeToInstallerSettings(build, settings);
			progress.worked(1);
			InstallerBuildResult result = BuildInstaller.buildInstallerInProcess(definition, baseDirectory, targets, installers, false,
					settings, packagingStrategy, progress.newChild(9));
			build.getBuildResults().addAll(result.getBuildResults());
			IStatus status = result.getResult();
			if (status != null && !status.isOK())
				build.addStatus(status);
		} catch (RuntimeException e) {
			error("Could not build " + resolution.getDeliveryPackage().getId(), e); //$NON-NLS-1$
		} finally {
			progress.done();
		}
	}

	private void error(String message, Throwable e) {
		build.addStatus(new Status(IStatus.ERROR, PackageActivityResult.PLUGIN_ID, message, e));
	}
}

package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Resolves a package that installs into an IDE and keeps, for each pack version, the units
 * resolved for all its platforms as a simple metadata repository in a folder named by the version
 * below the destination ("metasite/1.0.0").
 */
public class IDEPackageResolutionService extends PackageResolutionService {

	public IDEPackageResolutionService(PackageResolution resolution, File destination, IMirrorURIProvider mirror) {
		super(resolution, destination, mirror);
	}

	@Override
	protected void publish(PackageResolutionVersion version) {
		Set<IInstallableUnit> units = new LinkedHashSet<IInstallableUnit>();
		for (PackageResolution.PackageResolutionVersionArchitecture arch : version.getArchitectures())
			units.addAll(arch.getResolvedIUs());
		if (units.isEmpty())
			return;
		File folder = new File(destination, String.valueOf(version.getVersion().getVersion()));
		folder.mkdirs();
		IMetadataRepositoryManager manager = P2Provider.service(IMetadataRepositoryManager.class);
		try {
			IMetadataRepository repository = manager.createRepository(folder.toURI(), "Resolved " + resolution.getDeliveryPackage().getId(), //$NON-NLS-1$
					IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
			repository.addInstallableUnits(units);
			manager.removeRepository(folder.toURI());
		} catch (ProvisionException e) {
			resolution.addStatus(new Status(IStatus.ERROR, PackageActivityResult.PLUGIN_ID, "Could not write " + folder, e)); //$NON-NLS-1$
		}
	}
}

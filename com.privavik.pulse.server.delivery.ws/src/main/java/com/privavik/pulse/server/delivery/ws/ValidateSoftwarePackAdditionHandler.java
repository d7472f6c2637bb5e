package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionResponse;
import com.privavik.pulse.server.delivery.internal.DeliveryServerApplication;

import java.io.File;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.Version;

/**
 * Answers /pack/add/validate, a pack installer's question whether its pack version can be added:
 * it must name a pack and a version (else ERROR_INVALID_REQUEST) that is not installed
 * (ERROR_ALREADY_INSTALLED), the packs it requires must be installed in a version of their range
 * (ERROR_MISSING_REQUIREMENTS, with the missing ones), and the data folder must have the disk space
 * it needs (ERROR_INSUFFICIENT_DISK_SPACE). The answer's target directory, a new empty folder of the
 * data folder outside what the consoles sync, is where the installer then writes the pack version
 * as a pack file holds it (software-pack.xml and the version's files) before /pack/add/finalize.
 */
class ValidateSoftwarePackAdditionHandler implements IWebServiceHandler<ValidateSoftwarePackAdditionRequest> {

	static final String ADDITIONS = "pack-additions"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(ValidateSoftwarePackAdditionRequest request, Map<String, byte[]> streams) throws Exception {
		ValidateSoftwarePackAdditionResponse response = new ValidateSoftwarePackAdditionResponse();
		Version version = MetaAreaObjects.parseVersion(request.getPackVersion());
		if (!MetaAreaObjects.isId(request.getPackID()) || version == null)
			return MetaAreaObjects.error(response, ValidateSoftwarePackAdditionResponse.ERROR_INVALID_REQUEST, "Name the pack and its version"); //$NON-NLS-1$
		if (MetaAreaObjects.getPackVersion(request.getPackID(), request.getPackVersion()) != null)
			return MetaAreaObjects.error(response, ValidateSoftwarePackAdditionResponse.ERROR_ALREADY_INSTALLED, "Version " + version + " of " //$NON-NLS-1$ //$NON-NLS-2$
					+ request.getPackID() + " is already installed"); //$NON-NLS-1$
		SortedSet<SoftwarePackDependency> missing = new TreeSet<SoftwarePackDependency>();
		if (request.getRequirements() != null && request.getRequirements().getPacks() != null) {
			for (SoftwarePackDependency dependency : request.getRequirements().getPacks()) {
				SoftwarePack pack = MetaAreaObjects.isId(dependency.getId())
						? MetaStore.getInstance().readObject(SoftwarePackStore.packPath(dependency.getId()), SoftwarePack.class) : null;
				boolean found = false;
				for (SoftwarePackVersion installed : pack == null || pack.getVersions() == null ? new TreeSet<SoftwarePackVersion>() : pack.getVersions())
					found |= dependency.getRange().isIncluded(installed.getVersion());
				if (!found)
					missing.add(dependency);
			}
		}
		if (!missing.isEmpty()) {
			response.setMissingRequirements(missing);
			return MetaAreaObjects.error(response, ValidateSoftwarePackAdditionResponse.ERROR_MISSING_REQUIREMENTS,
					(request.getPackTitle() == null ? request.getPackID() : request.getPackTitle()) + " needs packs that are not installed"); //$NON-NLS-1$
		}
		File target = getTargetDirectory(request.getPackID(), version);
		File data = MetaStore.getDataFolder();
		if (request.getRequiredDiskspace() > data.getUsableSpace())
			return MetaAreaObjects.error(response, ValidateSoftwarePackAdditionResponse.ERROR_INSUFFICIENT_DISK_SPACE, "The pack needs " //$NON-NLS-1$
					+ request.getRequiredDiskspace() + " bytes, the data folder has " + data.getUsableSpace()); //$NON-NLS-1$
		DeliveryServerApplication.deleteFile(target);
		target.mkdirs();
		response.setTargetDirectory(target.getAbsoluteFile());
		return MetaAreaObjects.ok(response);
	}

	static File getTargetDirectory(String packId, Version version) {
		return MetaStore.getInstance().getFile(ADDITIONS + "/" + packId + "/" + version); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

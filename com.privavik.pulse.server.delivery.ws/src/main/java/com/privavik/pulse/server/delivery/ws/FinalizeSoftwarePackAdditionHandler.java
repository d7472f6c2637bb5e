package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionResponse;
import com.privavik.pulse.server.delivery.internal.DeliveryServerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Version;

/**
 * Answers /pack/add/finalize: the pack version that the installer wrote into the target directory
 * of its validation (ValidateSoftwarePackAdditionHandler) is installed as a pack file of that
 * content would be (SoftwarePackStore), and the directory removed; the consoles are told to sync.
 * Without that directory it is refused with MISSING_TEMP_DIRECTORY, for a version installed since
 * with ALREADY_EXISTS, for content that is no such pack version with COULD_NOT_FINALIZE.
 */
class FinalizeSoftwarePackAdditionHandler implements IWebServiceHandler<FinalizeSoftwarePackAdditionRequest> {

	public IDeliveryWebServiceResponse handle(FinalizeSoftwarePackAdditionRequest request, Map<String, byte[]> streams) throws Exception {
		FinalizeSoftwarePackAdditionResponse response = new FinalizeSoftwarePackAdditionResponse();
		Version version = MetaAreaObjects.parseVersion(request.getPackVersion());
		File target = !MetaAreaObjects.isId(request.getPackID()) || version == null ? null
				: ValidateSoftwarePackAdditionHandler.getTargetDirectory(request.getPackID(), version);
		if (target == null || !target.isDirectory())
			return MetaAreaObjects.error(response, FinalizeSoftwarePackAdditionResponse.MISSING_TEMP_DIRECTORY, "No validated addition of " //$NON-NLS-1$
					+ request.getPackID() + " " + request.getPackVersion()); //$NON-NLS-1$
		if (MetaAreaObjects.getPackVersion(request.getPackID(), request.getPackVersion()) != null)
			return MetaAreaObjects.error(response, FinalizeSoftwarePackAdditionResponse.ALREADY_EXISTS, "Version " + version + " of " //$NON-NLS-1$ //$NON-NLS-2$
					+ request.getPackID() + " is already installed"); //$NON-NLS-1$
		SoftwarePack brought = MetaStore.getInstance().readObject(ValidateSoftwarePackAdditionHandler.ADDITIONS + "/" + request.getPackID() + "/" + version //$NON-NLS-1$ //$NON-NLS-2$
				+ "/" + SoftwarePackStore.PACK_FILE, SoftwarePack.class); //$NON-NLS-1$
		if (brought == null || brought.getVersions() == null || brought.getVersions().size() != 1 || !version.equals(brought.getVersions().first().getVersion()))
			return MetaAreaObjects.error(response, FinalizeSoftwarePackAdditionResponse.COULD_NOT_FINALIZE, "The target directory holds no " //$NON-NLS-1$
					+ SoftwarePackStore.PACK_FILE + " of version " + version); //$NON-NLS-1$
		File packFile = File.createTempFile(request.getPackID(), ".zip"); //$NON-NLS-1$
		try {
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packFile)); Stream<Path> files = Files.walk(target.toPath())) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					zip.putNextEntry(new ZipEntry(target.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
					Files.copy(file, zip);
				}
			}
			new SoftwarePackStore(MetaStore.getInstance()).install(packFile, request.getPackID(), false);
		} catch (SoftwarePackStore.PackRefusedException e) {
			return MetaAreaObjects.error(response, FinalizeSoftwarePackAdditionResponse.COULD_NOT_FINALIZE, e.getMessage());
		} finally {
			packFile.delete();
		}
		DeliveryServerApplication.deleteFile(target);
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}
}

package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionResponse;
import com.privavik.pulse.server.delivery.internal.DeliveryServerApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Answers libraries/import: the console mirrored a third-party library version and uploaded it as a
 * zip (its p2 repository under site/, imported-ius.xml.gz, third-party.xml). The zip is unpacked
 * into the server's library storage, "libraries/ID/VERSION/" of the data folder, and the version is
 * added to the library in the meta area, "metavc/libraries/ID/third-party-library.xml" (a new
 * library when the id is new), with its units beside it ("VERSION/imported-ius.xml.gz"), as a
 * commit of the administrator; then the consoles sync.
 */
class ImportLibraryVersionHandler implements IWebServiceHandler<ImportLibraryVersionRequest> {

	static final String STORAGE = "libraries/"; //$NON-NLS-1$
	static final String IMPORTED_IUS = "imported-ius.xml.gz"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(ImportLibraryVersionRequest request, Map<String, byte[]> streams) throws Exception {
		ImportLibraryVersionResponse response = new ImportLibraryVersionResponse();
		ThirdPartyLibraryVersion version = request.getVersionToImport();
		File upload = request.getFileIdentifier() == null ? null : UploadStore.getInstance().getFile(request.getFileIdentifier());
		if (version == null || version.getId() == null || version.getVersion() == null || upload == null)
			return MetaAreaObjects.error(response, 0, "The request names no library version or no finished upload of its content"); //$NON-NLS-1$
		MetaStore store = MetaStore.getInstance();
		String folder = MetaAreaObjects.LIBRARIES + "/" + version.getId(); //$NON-NLS-1$
		synchronized (store) {
			ThirdPartyLibrary library = store.readObject(folder + "/" + MetaAreaObjects.LIBRARY, ThirdPartyLibrary.class); //$NON-NLS-1$
			if (library == null || library.isDeleted()) {
				library = new ThirdPartyLibrary();
				library.setId(version.getId());
				library.setTitle(version.getTitle());
				library.setVersions(new TreeSet<ThirdPartyLibraryVersion>());
			} else if (library.getVersions() == null) {
				library.setVersions(new TreeSet<ThirdPartyLibraryVersion>());
			}
			if (MetaAreaObjects.hasVersion(library, version.getVersion()))
				return MetaAreaObjects.error(response, 0, "Version " + version.getVersion() + " of " + library.getTitle() + " is already imported"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			File target = store.getFile(STORAGE + version.getId() + "/" + version.getVersion()); //$NON-NLS-1$
			DeliveryServerApplication.deleteFile(target);
			try {
				unzip(upload, target);
			} catch (IOException e) {
				DeliveryServerApplication.deleteFile(target);
				return MetaAreaObjects.error(response, 0, "The content of " + version.getTitle() + " " + version.getVersion() + " cannot be read: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			library.getVersions().add(version);
			// the console shows the version's units from the copy beside the library
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			files.put(MetaAreaObjects.LIBRARY, MetaStore.marshal(library));
			File units = new File(target, IMPORTED_IUS);
			if (units.isFile())
				files.put(version.getVersion() + "/" + IMPORTED_IUS, Files.readAllBytes(units.toPath())); //$NON-NLS-1$
			store.commit(folder, files, Collections.<String> emptySet(), request.getAuthentication().getUser(),
					"Imported version " + version.getVersion(), false); //$NON-NLS-1$
		}
		UploadStore.getInstance().remove(request.getFileIdentifier().getKey());
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}

	private static void unzip(File zip, File folder) throws IOException {
		String root = folder.getCanonicalPath() + File.separator;
		try (InputStream file = Files.newInputStream(zip.toPath()); ZipInputStream in = new ZipInputStream(file)) {
			boolean any = false;
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File target = SoftwarePackStore.extractTarget(entry, folder, root);
				if (target == null)
					throw new IOException("the entry " + entry.getName() + " lies outside the library"); //$NON-NLS-1$ //$NON-NLS-2$
				if (entry.isDirectory())
					target.mkdirs();
				else
					Files.copy(in, target.toPath());
				any = true;
			}
			if (!any)
				throw new IOException("it is no zip archive"); //$NON-NLS-1$
		}
	}
}

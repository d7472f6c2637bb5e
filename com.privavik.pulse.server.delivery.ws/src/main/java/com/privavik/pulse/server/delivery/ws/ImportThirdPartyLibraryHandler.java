/*
 * Each requested version is cut out of the one uploaded zip into its own in-memory zip, with its
 * version folder stripped from the entry names. That zip is stored as a separate upload, and a new
 * ImportLibraryVersionRequest naming it goes straight to an ImportLibraryVersionHandler. The
 * handler runs under a key carrying the caller's user. The per-version upload is dropped after
 * each call; the original upload is dropped when the loop ends.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Answers /import/library: one upload brings several versions of a library, each version's content
 * under a folder named by its version ("VERSION/site/...", "VERSION/third-party.xml", as the
 * server's library storage "libraries/ID/" holds them); each version is imported as libraries/import
 * imports one (ImportLibraryVersionHandler), oldest first, until one is refused. The upload is
 * removed at the end.
 */
class ImportThirdPartyLibraryHandler implements IWebServiceHandler<ImportThirdPartyLibraryRequest> {

	public IDeliveryWebServiceResponse handle(ImportThirdPartyLibraryRequest request, Map<String, byte[]> streams) throws Exception {
		ImportThirdPartyLibraryResponse response = new ImportThirdPartyLibraryResponse();
		File upload = UploadStore.getInstance().getFile(request.getFileIdentifier());
		if (upload == null)
			return MetaAreaObjects.noUpload(response, request.getFileIdentifier());
		// The original upload is removed here because the finally below is not reached on this
		// path.
		if (request.getVersions() == null || request.getVersions().isEmpty()) {
			UploadStore.getInstance().remove(request.getFileIdentifier().getKey());
			return MetaAreaObjects.error(response, 0, "The request names no library version to import"); //$NON-NLS-1$
		}
		try (ZipFile zip = new ZipFile(upload)) {
			// The TreeSet copy follows the natural ordering of ThirdPartyLibraryVersion and drops
			// versions that compare equal.
			for (ThirdPartyLibraryVersion version : new TreeSet<ThirdPartyLibraryVersion>(request.getVersions())) {
				String prefix = version.getVersion() + "/"; //$NON-NLS-1$
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				try (ZipOutputStream out = new ZipOutputStream(content)) {
					for (ZipEntry entry : Collections.list(zip.entries())) {
						// The length test skips the bare folder entry, e.g. "1.2.0/", which would
						// become an empty name; "1.2.0/site/content.jar" becomes
						// "site/content.jar".
						if (entry.getName().startsWith(prefix) && entry.getName().length() > prefix.length()) {
							out.putNextEntry(new ZipEntry(entry.getName().substring(prefix.length())));
							// Directory entries are written with no data.
							if (!entry.isDirectory()) {
								try (InputStream in = zip.getInputStream(entry)) {
									in.transferTo(out);
								}
							}
						}
					}
				}
				UploadedFileIdentifier part = UploadStore.getInstance().write(null, 0, content.toByteArray(), true);
				ImportLibraryVersionRequest importing = new ImportLibraryVersionRequest();
				// The version handler records this key's user as the committer.
				importing.setAuthentication(MetaAreaObjects.issuedKey(request));
				importing.setVersionToImport(version);
				importing.setFileIdentifier(part);
				// Versions already imported stay imported if a later one is refused.
				AbstractDeliveryWebServiceResponse imported = (AbstractDeliveryWebServiceResponse) new ImportLibraryVersionHandler().handle(importing, streams);
				// The version handler removes its upload only after a commit, so a refused part is
				// removed here.
				UploadStore.getInstance().remove(part.getKey());
				if (!imported.isSuccess()) {
					response.setStatus(imported.getStatus());
					return response;
				}
			}
		} catch (ZipException e) {
			// ZipFile throws this when the upload is not a readable zip archive.
			return MetaAreaObjects.error(response, 0, "The upload is no zip archive of library versions"); //$NON-NLS-1$
		} finally {
			// The finally runs on every way out of the try, including the early return of a
			// refused version.
			UploadStore.getInstance().remove(request.getFileIdentifier().getKey());
		}
		return MetaAreaObjects.ok(response);
	}
}

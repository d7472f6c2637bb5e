package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Answers api/export/packages with the export zip that api/import/packages and its validation take:
 * the entry "server-version" (this server's version, as text), then each named package's files
 * (by id or title; every package when none is named) at its current version, as
 * {@code metavc/packages/<id>/<file>} (package.xml, workspace tasks; not its history). A name
 * that is no package is refused.
 */
class APIExportPackagesHandler implements IWebServiceHandler<APIExportPackagesRequest> {

	static final String SERVER_VERSION = "server-version"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(APIExportPackagesRequest request, Map<String, byte[]> streams) throws Exception {
		APIExportPackagesResponse response = new APIExportPackagesResponse();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			SortedMap<String, DeliveryPackage> packages = MetaAreaObjects.getPackages();
			SortedMap<String, DeliveryPackage> exported = new TreeMap<String, DeliveryPackage>(packages);
			if (request.getDeliveryPackages() != null && !request.getDeliveryPackages().isEmpty()) {
				exported.clear();
				for (String name : request.getDeliveryPackages()) {
					DeliveryPackage found = packages.get(name);
					for (DeliveryPackage deliveryPackage : packages.values()) {
						if (found == null && name.equalsIgnoreCase(MetaAreaObjects.getTitle(deliveryPackage)))
							found = deliveryPackage;
					}
					if (found == null)
						return MetaAreaObjects.packageNotFound(response, name);
					exported.put(found.getId(), found);
				}
			}
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry(SERVER_VERSION));
			zip.write(AdminLoginHandler.getServerVersion().toString().getBytes(StandardCharsets.UTF_8));
			for (String id : exported.keySet()) {
				String folder = MetaAreaObjects.PACKAGES + "/" + id; //$NON-NLS-1$
				for (Map.Entry<String, File> file : listFiles(folder).entrySet()) {
					zip.putNextEntry(new ZipEntry(folder + "/" + file.getKey())); //$NON-NLS-1$
					zip.write(Files.readAllBytes(file.getValue().toPath()));
				}
			}
			zip.finish();
		}
		response.setStream(new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
		return response;
	}

	/**
	 * The files of a versioned folder but its history, by their path in the folder.
	 */
	static SortedMap<String, File> listFiles(String folder) {
		SortedMap<String, File> files = new TreeMap<String, File>();
		MetaStore.list(MetaStore.getInstance().getFile(folder), "", files, false); //$NON-NLS-1$
		files.remove(MetaStore.HISTORY);
		return files;
	}

	/**
	 * Reads an export zip: its server version under {@link #SERVER_VERSION}, and each package's
	 * files by package id, then by path in the package's folder.
	 *
	 * @throws IOException when the file is no export zip
	 */
	static SortedMap<String, SortedMap<String, byte[]>> read(File export, StringBuilder serverVersion) throws IOException {
		SortedMap<String, SortedMap<String, byte[]>> packages = new TreeMap<String, SortedMap<String, byte[]>>();
		boolean versioned = false;
		try (ZipFile zip = new ZipFile(export)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (entry.isDirectory())
					continue;
				byte[] content;
				try (InputStream in = zip.getInputStream(entry)) {
					content = in.readAllBytes();
				}
				if (SERVER_VERSION.equals(entry.getName())) {
					serverVersion.append(new String(content, StandardCharsets.UTF_8).trim());
					versioned = true;
					continue;
				}
				String[] path = entry.getName().split("/", 4); //$NON-NLS-1$
				if (path.length < 4 || !(path[0] + "/" + path[1]).equals(MetaAreaObjects.PACKAGES) || !MetaAreaObjects.isId(path[2]) //$NON-NLS-1$
						|| ("/" + path[3] + "/").contains("/../") || path[3].equals(MetaStore.HISTORY)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					throw new IOException(entry.getName() + " is no file of an exported package"); //$NON-NLS-1$
				packages.computeIfAbsent(path[2], id -> new TreeMap<String, byte[]>()).put(path[3], content);
			}
		}
		if (!versioned)
			throw new IOException("No " + SERVER_VERSION + " in " + export.getName() + ": not a package export"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (Map.Entry<String, SortedMap<String, byte[]>> exported : packages.entrySet()) {
			if (!exported.getValue().containsKey(MetaAreaObjects.PACKAGE))
				throw new IOException("Package " + exported.getKey() + " has no " + MetaAreaObjects.PACKAGE + " in the export"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return packages;
	}
}

package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers the console's sync (metavc/sync) with a zip of "structure.xml" and the server-owned
 * files of system-config/ in the data folder; where the folder holds no system-wide settings, the
 * default settings shipped with this bundle go instead. With them goes "group-users/", the members
 * of the delivery groups: the server's one user (RetrieveAdminsHandler) is a system admin of no
 * group, so no group has members. The server keeps no versioned meta area, so the structure lists
 * no files and every sync sends the files again.
 */
class SyncMetaAreaHandler implements IWebServiceHandler<SyncMetaAreaRequest> {

	static final String DATA_DIR = "com.privavik.pulse.server.delivery.data.dir"; //$NON-NLS-1$
	private static final String SYSTEM_CONFIG = "system-config/"; //$NON-NLS-1$
	private static final String SETTINGS = "system-wide-settings.xml"; //$NON-NLS-1$
	private static final String GROUP_USERS = "group-users/delivery-group-users.xml"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(SyncMetaAreaRequest request, Map<String, byte[]> streams) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("structure.xml")); //$NON-NLS-1$
		DeliveryMarshaller.getInstance().marshalToOutputStream(new DirectoryStructure(), zip);
		boolean settings = false;
		File[] files = new File(System.getProperty(DATA_DIR), SYSTEM_CONFIG).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					zip.putNextEntry(new ZipEntry(SYSTEM_CONFIG + file.getName()));
					Files.copy(file.toPath(), zip);
					settings |= SETTINGS.equals(file.getName());
				}
			}
		}
		if (!settings) {
			zip.putNextEntry(new ZipEntry(SYSTEM_CONFIG + SETTINGS));
			InputStream in = SyncMetaAreaHandler.class.getResourceAsStream(SETTINGS);
			try {
				in.transferTo(zip);
			} finally {
				in.close();
			}
		}
		zip.putNextEntry(new ZipEntry(GROUP_USERS));
		DeliveryMarshaller.getInstance().marshalToOutputStream(new DeliveryGroupUsers(), zip);
		zip.close();
		BinaryWebServiceResponse response = new BinaryWebServiceResponse();
		response.setStream(new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
		return response;
	}
}

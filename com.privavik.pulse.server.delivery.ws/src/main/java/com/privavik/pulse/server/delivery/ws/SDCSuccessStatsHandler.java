/*
 * Builds the success-program statistics as an in-memory zip with one XML entry describing this
 * server: its deployment id, host name and listening port. getDeploymentGuid creates the id the
 * first time it is needed and stores it through MetaStore. It then rereads the stored file on each
 * call, so later calls return the same id.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessData;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessServerData;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessStatsRequest;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessStatsResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers sdcsuccess/stats with the statistics that the console's success program sends: a zip
 * holding "sdc-success-data.xml", the server's data (its deployment's id, host and port). The id
 * is made on first use and kept in system-config/private/deployment-guid.
 */
class SDCSuccessStatsHandler implements IWebServiceHandler<SDCSuccessStatsRequest> {

	static final String DEPLOYMENT_GUID = ServerDataFiles.PRIVATE + "deployment-guid"; //$NON-NLS-1$

	/**
	 * Synchronized so that concurrent first calls through this method store one random id, not
	 * several. The value read back is trimmed, so surrounding whitespace in the stored file is
	 * ignored.
	 */
	static synchronized String getDeploymentGuid() throws Exception {
		File file = MetaStore.getInstance().getFile(DEPLOYMENT_GUID);
		if (!file.isFile())
			MetaStore.getInstance().writeFile(DEPLOYMENT_GUID, UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		return Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
	}

	public IDeliveryWebServiceResponse handle(SDCSuccessStatsRequest request, Map<String, byte[]> streams) throws Exception {
		SDCSuccessServerData server = new SDCSuccessServerData();
		server.setDeploymentGuid(getDeploymentGuid());
		server.setHost(System.getProperty("server.hostname")); //$NON-NLS-1$
		// Integer.getInteger gives 0 when listening.port is unset or not a number. The host comes
		// from server.hostname and may be null when that property is unset.
		server.setPort(Integer.getInteger("listening.port", 0)); //$NON-NLS-1$
		SDCSuccessData data = new SDCSuccessData();
		data.setServerData(server);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// The marshalled XML goes straight into the open entry. Closing the zip finishes both the
		// entry and the archive before the bytes are taken, so the length passed with the stream
		// matches its content.
		zip.putNextEntry(new ZipEntry("sdc-success-data.xml")); //$NON-NLS-1$
		DeliveryMarshaller.getInstance().marshalToOutputStream(data, zip);
		zip.close();
		SDCSuccessStatsResponse response = new SDCSuccessStatsResponse();
		response.setStream(new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
		return response;
	}
}

package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadRequest;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.maynstall.common.util.DeploymentDefaults;

/**
 * Answers download/server/logs from the server's log folder (sdc.logdir, as the server application
 * sets it up): all logs as a zip of its files, else the current detailed log
 * (server-details-0.log). With nothing to send, the status says why.
 */
class ServerLogsDownloadHandler implements IWebServiceHandler<ServerLogsDownloadRequest> {

	static File getLogFolder() {
		return new File(System.getProperty("sdc.logdir", //$NON-NLS-1$
				new File(System.getProperty("user.home"), DeploymentDefaults.getBaseDir() + "/logs").getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IDeliveryWebServiceResponse handle(ServerLogsDownloadRequest request, Map<String, byte[]> streams) throws Exception {
		ServerLogsDownloadResponse response = new ServerLogsDownloadResponse();
		File folder = getLogFolder();
		byte[] content;
		if (request.isAllLogs()) {
			File[] files = folder.listFiles(file -> file.isFile() && !file.getName().endsWith(".lck")); //$NON-NLS-1$
			if (files == null || files.length == 0)
				return MetaAreaObjects.error(response, -1, "No logs in " + folder); //$NON-NLS-1$
			Arrays.sort(files);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (File file : files) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
			}
			zip.close();
			content = bytes.toByteArray();
		} else {
			File log = new File(folder, "server-details-0.log"); //$NON-NLS-1$
			if (!log.isFile())
				return MetaAreaObjects.error(response, -1, "No log " + log); //$NON-NLS-1$
			content = Files.readAllBytes(log.toPath());
		}
		response.setStream(new ByteArrayInputStream(content), content.length);
		return response;
	}
}

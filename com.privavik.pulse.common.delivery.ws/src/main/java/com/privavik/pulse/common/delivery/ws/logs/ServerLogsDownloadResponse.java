package com.privavik.pulse.common.delivery.ws.logs;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The zipped server logs, as a stream.
 */
@XmlRootElement(name = "server-logs-download-response")
public class ServerLogsDownloadResponse extends BinaryWebServiceResponse {
}

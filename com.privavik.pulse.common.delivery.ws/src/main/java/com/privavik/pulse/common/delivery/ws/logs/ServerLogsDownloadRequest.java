/*
 * Authenticated admin request to "download/server/logs" that carries a single boolean all-logs
 * attribute and is answered by a ServerLogsDownloadResponse.
 */
package com.privavik.pulse.common.delivery.ws.logs;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "server-logs-download-request")
public class ServerLogsDownloadRequest extends AuthenticatedWebServiceRequest<ServerLogsDownloadResponse> {

	boolean allLogs;
	
	/**
	 * The no-argument form leaves allLogs false, and JAXB needs it to create the object when
	 * reading XML.
	 */
	public ServerLogsDownloadRequest() {
		super(ServerLogsDownloadResponse.class);

	}
	
	/**
	 * Convenience form for callers that know the flag at construction time.
	 */
	public ServerLogsDownloadRequest(boolean allLogs) {
		super(ServerLogsDownloadResponse.class);
		this.allLogs=allLogs;
	}
	
	@XmlAttribute(name="all-logs")
	public boolean isAllLogs() {
		return allLogs;
	}
	
	public void setAllLogs(boolean allLogs) {
		this.allLogs = allLogs;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "download/server/logs");
	}

}

package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The workspace task file, as a stream.
 */
@XmlRootElement(name = "workspace-task-download-response")
public class WorkspaceTaskDownloadResponse extends BinaryWebServiceResponse {
}

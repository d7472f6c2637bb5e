/*
 * Identifies the server a success statistics file came from by its deployment GUID, host and port.
 * All three are read from attributes of the server-data element of SDCSuccessData.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The server that a success-program statistics file was taken from.
 */
@XmlType(name = "sdc-success-server-data")
public class SDCSuccessServerData {

	private String deploymentGuid;
	private String host;
	/**
	 * This is a primitive int, so a missing port attribute leaves it at 0.
	 */
	private int port;

	@XmlAttribute(name = "deployment-guid")
	public String getDeploymentGuid() {
		return deploymentGuid;
	}

	public void setDeploymentGuid(String deploymentGuid) {
		this.deploymentGuid = deploymentGuid;
	}

	@XmlAttribute(name = "host")
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@XmlAttribute(name = "port")
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}

package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A success-program statistics file of the server; only the server part is read.
 */
@XmlRootElement(name = "sdc-success-data")
public class SDCSuccessData {

	private SDCSuccessServerData serverData;

	@XmlElement(name = "server-data")
	public SDCSuccessServerData getServerData() {
		return serverData;
	}

	public void setServerData(SDCSuccessServerData serverData) {
		this.serverData = serverData;
	}
}

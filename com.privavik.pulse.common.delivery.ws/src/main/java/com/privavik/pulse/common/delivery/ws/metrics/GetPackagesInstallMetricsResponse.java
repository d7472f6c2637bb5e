/*
 * Reply carrying package install metrics as one string in a metrics element. This class does not
 * parse the string, and it stays null until it is set or unmarshalled.
 */
package com.privavik.pulse.common.delivery.ws.metrics;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "package-install-metrics-response")
public class GetPackagesInstallMetricsResponse extends DeliveryWebServiceResponse {
	private String metrics;

	@XmlElement(name = "metrics")
	public String getMetrics() {
		return metrics;
	}

	public void setMetrics(String metrics) {
		this.metrics = metrics;
	}

}

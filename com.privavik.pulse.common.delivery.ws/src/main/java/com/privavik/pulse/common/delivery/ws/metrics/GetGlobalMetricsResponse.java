/*
 * Wraps one GlobalMetrics snapshot, written as a global-metrics child element; the field stays
 * null when the reply has no such element.
 */
package com.privavik.pulse.common.delivery.ws.metrics;

import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The current metrics of the server.
 */
@XmlRootElement(name="global-metrics-response")
public class GetGlobalMetricsResponse extends AbstractDeliveryWebServiceResponse {

	private GlobalMetrics metrics;

	@XmlElement(name="global-metrics")
	public GlobalMetrics getMetrics() {
		return metrics;
	}

	public void setMetrics(GlobalMetrics metrics) {
		this.metrics = metrics;
	}
}

/*
 * Carries the matching alerts back as a sorted set, each written as an alert element inside an
 * alerts wrapper. The order comes from Alert's own comparison, not from this class.
 */
package com.privavik.pulse.common.delivery.ws.alerts;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The alerts that matched the request, newest first.
 */
@XmlRootElement(name = "getAlertsResponse")
public class GetAlertsResponse extends AbstractDeliveryWebServiceResponse {

	private SortedSet<Alert> alerts;

	@XmlElementWrapper(name = "alerts")
	@XmlElement(name = "alert")
	public SortedSet<Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(SortedSet<Alert> alerts) {
		this.alerts = alerts;
	}
}

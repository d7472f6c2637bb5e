package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply to a status change of support bundles; carries the status only.
 */
@XmlRootElement(name = "support-change-status-response")
public class SupportChangeStatusResponse extends AbstractDeliveryWebServiceResponse {
}

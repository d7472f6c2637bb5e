package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply to deleting support bundles; carries the status only.
 */
@XmlRootElement(name = "delete-support-response")
public class DeleteSupportResponse extends AbstractDeliveryWebServiceResponse {
}

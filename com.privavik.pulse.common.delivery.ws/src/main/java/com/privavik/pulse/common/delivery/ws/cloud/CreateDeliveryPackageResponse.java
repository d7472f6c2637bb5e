package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply to creating a delivery package; carries the status only.
 */
@XmlRootElement(name = "create-package-response")
public class CreateDeliveryPackageResponse extends AbstractDeliveryWebServiceResponse {
}

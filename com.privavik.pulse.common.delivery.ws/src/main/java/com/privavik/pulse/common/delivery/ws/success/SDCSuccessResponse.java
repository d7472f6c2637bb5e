/*
 * Empty reply to an SDC success status request, marshalled under the sdc-success-response root
 * element.
 */
package com.privavik.pulse.common.delivery.ws.success;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sdc-success-response")
public class SDCSuccessResponse extends AbstractDeliveryWebServiceResponse {

}

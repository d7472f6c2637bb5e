package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notifies the server of signing error
 * 
 */
@XmlRootElement(name = "signing-finalize-work")
public class SigningWorkErrorResponse extends AbstractDeliveryWebServiceResponse {
}

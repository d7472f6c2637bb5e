package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notifies server of signing work completion
 * 
 */
@XmlRootElement(name = "signing-finalize-work")
public class SigningFinalizeWorkResponse extends AbstractDeliveryWebServiceResponse {
}

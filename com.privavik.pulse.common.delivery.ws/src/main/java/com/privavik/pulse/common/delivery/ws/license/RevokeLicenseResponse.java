/*
 * Reply to a revoke-license call that adds nothing to the base response except its own XML root
 * name.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "revokeLicenseResponse")
public class RevokeLicenseResponse extends AbstractDeliveryWebServiceResponse {


}

/*
 * Reply to a delete-license call that adds only code 2, for an unknown license id, to the base
 * response.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deleteLicenseResponse")
public class DeleteLicenseResponse extends AbstractDeliveryWebServiceResponse {
	
  public static final int INVALID_LICENSE_ID = 2;


}

/*
 * Reply to the build-package call that adds no fields, only its own buildResponse XML root name.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "buildResponse")
public class BuildPackageResponse extends AbstractDeliveryWebServiceResponse {

  
}

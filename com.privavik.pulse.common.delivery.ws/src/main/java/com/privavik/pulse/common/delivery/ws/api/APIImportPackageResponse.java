/*
 * Reply to the package import call; it declares no fields and is marshalled as an
 * api-import-package-response element.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "api-import-package-response")
public class APIImportPackageResponse extends AbstractDeliveryWebServiceResponse {
    
	public APIImportPackageResponse(){
	}
	
}

/*
 * Result of the package export call; all of its content comes from BinaryWebServiceResponse, none
 * is declared here.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "exportPackagesResponse")
public class APIExportPackagesResponse extends BinaryWebServiceResponse {
    
}

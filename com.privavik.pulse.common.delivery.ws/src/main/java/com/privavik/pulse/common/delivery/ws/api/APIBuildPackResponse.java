/*
 * Reply type for the pack build call; it adds no fields to AbstractDeliveryWebServiceResponse and
 * is marshalled as build-pack-response.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "build-pack-response")
public class APIBuildPackResponse extends AbstractDeliveryWebServiceResponse {

    public APIBuildPackResponse() {
    }
    
}

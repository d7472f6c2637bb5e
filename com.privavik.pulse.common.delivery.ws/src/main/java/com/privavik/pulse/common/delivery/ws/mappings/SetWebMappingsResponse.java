/*
 * Reply to the set-mappings call with no fields of its own; its XML root is named
 * discoverRcpIUsResponse.
 */
package com.privavik.pulse.common.delivery.ws.mappings;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "discoverRcpIUsResponse")
public class SetWebMappingsResponse extends AbstractDeliveryWebServiceResponse {

}

/*
 * Empty JAXB reply bound to uploadKeystoreResponse; it inherits all of its state from the base
 * response.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "uploadKeystoreResponse")
public class UploadKeystoreResponse extends AbstractDeliveryWebServiceResponse {

}

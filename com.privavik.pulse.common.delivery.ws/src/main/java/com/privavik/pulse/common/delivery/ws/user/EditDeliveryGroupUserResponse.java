/*
 * Empty JAXB reply bound to editDeliveryGroupUserResponse, with all state inherited from the base
 * response.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "editDeliveryGroupUserResponse")
public class EditDeliveryGroupUserResponse extends AbstractDeliveryWebServiceResponse {

}

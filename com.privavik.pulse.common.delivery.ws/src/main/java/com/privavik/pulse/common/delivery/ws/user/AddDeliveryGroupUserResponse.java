/*
 * Empty JAXB reply bound to the addDeliveryGroupUserResponse root element; it adds no members of
 * its own and inherits all state.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "addDeliveryGroupUserResponse")
public class AddDeliveryGroupUserResponse extends AbstractDeliveryWebServiceResponse {

}

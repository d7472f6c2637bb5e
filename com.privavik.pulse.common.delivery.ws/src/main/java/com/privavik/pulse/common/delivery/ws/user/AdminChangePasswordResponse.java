/*
 * Empty JAXB reply for the admin password change, bound to changePasswordResponse, with all state
 * inherited from the base response.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "changePasswordResponse")
public class AdminChangePasswordResponse extends
		AbstractDeliveryWebServiceResponse {

}

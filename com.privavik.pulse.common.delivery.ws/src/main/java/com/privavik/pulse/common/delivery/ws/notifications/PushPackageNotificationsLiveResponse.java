/*
 * Reply to the live notification push, adding nothing to the base response beyond a buildResponse
 * root element.
 */
package com.privavik.pulse.common.delivery.ws.notifications;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "buildResponse")
public class PushPackageNotificationsLiveResponse extends AbstractDeliveryWebServiceResponse {

}

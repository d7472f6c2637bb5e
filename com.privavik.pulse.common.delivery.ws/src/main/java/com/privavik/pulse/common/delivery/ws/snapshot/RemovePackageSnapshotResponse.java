/*
 * Empty reply to a snapshot removal request; it adds no fields to the shared delivery response
 * base and marshals under buildResponse.
 */
package com.privavik.pulse.common.delivery.ws.snapshot;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "buildResponse")
public class RemovePackageSnapshotResponse extends
		AbstractDeliveryWebServiceResponse {

}

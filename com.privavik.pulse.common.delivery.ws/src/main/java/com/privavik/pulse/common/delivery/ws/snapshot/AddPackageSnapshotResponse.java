/*
 * Empty reply to a package snapshot add request, marshalled under the buildResponse root element.
 */
package com.privavik.pulse.common.delivery.ws.snapshot;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "buildResponse")
public class AddPackageSnapshotResponse extends
		AbstractDeliveryWebServiceResponse {

}

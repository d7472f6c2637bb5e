/*
 * Reply to deleting a software pack version, adding only the code 10 for a version that is still
 * in use.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deleteSoftwarePackVersionResponse")
public class DeleteSoftwarePackVersionResponse extends AbstractDeliveryWebServiceResponse {

	public static final int PACK_VERSION_STILL_IN_USE = 10;

}

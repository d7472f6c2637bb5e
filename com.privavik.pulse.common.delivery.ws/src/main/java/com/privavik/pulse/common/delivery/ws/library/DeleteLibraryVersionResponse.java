package com.privavik.pulse.common.delivery.ws.library;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ack response - whether deletion was performed successfully or some issues
 * have been encountered.
 * 
 */
@XmlRootElement(name = "deleteLibraryVersionResponse")
public class DeleteLibraryVersionResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Result code reported when the version is still used and cannot be removed.
	 */
	public static final int LIBRARY_VERSION_STILL_IN_USE = 10;

}

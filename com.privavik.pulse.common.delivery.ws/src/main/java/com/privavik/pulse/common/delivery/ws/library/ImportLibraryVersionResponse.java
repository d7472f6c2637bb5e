/*
 * Empty reply for ImportLibraryVersionRequest; all its content comes from the base response class.
 */
package com.privavik.pulse.common.delivery.ws.library;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "createLibraryResponse")
public class ImportLibraryVersionResponse extends AbstractDeliveryWebServiceResponse {
}

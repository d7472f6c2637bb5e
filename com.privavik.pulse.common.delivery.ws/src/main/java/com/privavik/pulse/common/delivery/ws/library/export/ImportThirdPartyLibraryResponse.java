/*
 * Empty reply for ImportThirdPartyLibraryRequest; its status details come from the base response
 * class.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "import-library-response")
public class ImportThirdPartyLibraryResponse extends AbstractDeliveryWebServiceResponse {

}

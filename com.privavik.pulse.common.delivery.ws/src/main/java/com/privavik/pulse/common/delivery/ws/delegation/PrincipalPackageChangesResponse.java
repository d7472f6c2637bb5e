package com.privavik.pulse.common.delivery.ws.delegation;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply to a principal package change; carries the status only.
 */
@XmlRootElement(name = "principal-package-changes-response")
public class PrincipalPackageChangesResponse extends AbstractDeliveryWebServiceResponse {
}

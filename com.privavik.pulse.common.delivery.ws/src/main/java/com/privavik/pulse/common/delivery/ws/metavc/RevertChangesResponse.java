/*
 * Reply to a revert call with no fields beyond the BinaryWebServiceResponse it extends.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "revertChangesResponse")
public class RevertChangesResponse extends BinaryWebServiceResponse {

}

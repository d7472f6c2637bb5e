/*
 * Reply to pack finalization with three error codes, 2 to 4. These reuse numbers from
 * ValidateSoftwarePackAdditionResponse with other meanings, so read them per response type.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "finalize-software-pack-addition-response")
public class FinalizeSoftwarePackAdditionResponse extends
		AbstractDeliveryWebServiceResponse {

	public static final int MISSING_TEMP_DIRECTORY = 2;

	public static final int ALREADY_EXISTS = 3;

	public static final int COULD_NOT_FINALIZE = 4;
}

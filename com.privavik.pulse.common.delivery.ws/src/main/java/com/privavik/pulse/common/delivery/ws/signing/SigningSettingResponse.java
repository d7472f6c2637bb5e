package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Retrieves or changes server signing settings
 * 
 */
@XmlRootElement(name = "setting-response")
public class SigningSettingResponse extends AbstractDeliveryWebServiceResponse {
}

/*
 * Reply to SystemWideSettingsRequest; it adds no fields, so only what
 * AbstractDeliveryWebServiceResponse carries comes back.
 */
package com.privavik.pulse.common.delivery.ws.settings;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="system-settings-response")
public class SystemWideSettingsResponse extends AbstractDeliveryWebServiceResponse {
}

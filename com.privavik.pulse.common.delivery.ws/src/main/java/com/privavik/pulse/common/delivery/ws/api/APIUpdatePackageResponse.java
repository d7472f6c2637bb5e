/*
 * Reply to a package update, with the same single will-send-promote-event boolean element and
 * promote-package-response root as APIPromotePackageResponse. The field stays false when the
 * element is absent.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="promote-package-response")
public class APIUpdatePackageResponse extends AbstractDeliveryWebServiceResponse {

   boolean willSendPromoteEvent;

   @XmlElement(name="will-send-promote-event")
   public boolean isWillSendPromoteEvent() {
      return willSendPromoteEvent;
   }

   public void setWillSendPromoteEvent(boolean willSendPromoteEvent) {
      this.willSendPromoteEvent = willSendPromoteEvent;
   }
}

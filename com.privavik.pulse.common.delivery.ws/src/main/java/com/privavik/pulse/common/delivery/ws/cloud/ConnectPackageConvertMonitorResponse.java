/*
 * Reply to the convert monitor request, carrying one progress number in the progress attribute.
 * The value is zero when the attribute is absent, because a long field defaults to zero.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "package-convert-monitor-response")
public class ConnectPackageConvertMonitorResponse extends DeliveryWebServiceResponse {
  
  private long progress;

  @XmlAttribute(name = "progress")
  public long getProgress() {
    return progress;
  }

  public void setProgress( long progress ) {
    this.progress = progress;
  }

}

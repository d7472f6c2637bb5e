/*
 * Requests the WSBUILD connect/lineup resource and expects a binary DragToInstallLineUpResponse.
 * It extends the plain request type rather than the authenticated one and has no fields, so its
 * body is an empty drag-lineup-request element.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "drag-lineup-request")
public class DragToInstallLineUpRequest extends DeliveryWebServiceRequest<DragToInstallLineUpResponse> {
  
  public DragToInstallLineUpRequest() {
    super( DragToInstallLineUpResponse.class );
  }

  @Override
  public WSPath getWSRelativePath() {
    return new WSPath( WSType.WSBUILD, "connect/lineup" ); //$NON-NLS-1$
  }
}

/*
 * Asks the WSBUILD connect/package/convert/monitor endpoint about one conversion, identified by
 * the convert-id attribute, and expects a ConnectPackageConvertMonitorResponse that carries a
 * progress value. It extends the authenticated request type, so it is sent with whatever
 * credentials that base class adds.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "package-convert-monitor-request")
public class ConnectPackageConvertMonitorRequest
    extends AuthenticatedWebServiceRequest<ConnectPackageConvertMonitorResponse> {

  private String convertId;

  public ConnectPackageConvertMonitorRequest() {
    super( ConnectPackageConvertMonitorResponse.class );
  }

  @XmlAttribute(name = "convert-id")
  public String getConvertId() {
    return convertId;
  }
  
  public void setConvertId( String guid ) {
    this.convertId = guid;
  }
  
  /**
   * XmlTransient keeps the endpoint path out of the marshalled body, so convert-id is the only
   * attribute written.
   */
  @Override
  @XmlTransient
  public WSPath getWSRelativePath() {
    return new WSPath( WSType.WSBUILD, "connect/package/convert/monitor" ); //$NON-NLS-1$
  }
}

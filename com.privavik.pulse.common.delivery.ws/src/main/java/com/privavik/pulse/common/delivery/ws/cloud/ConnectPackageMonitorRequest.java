/*
 * Asks the WSBUILD connect/package/monitor endpoint about one package, identified by its guid and
 * version attributes, and expects a ConnectPackageMonitorResponse. It is an authenticated request,
 * so credentials come from the base class. Either attribute left null is omitted, because JAXB
 * writes no attribute for a null value.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "package-monitor-request")
public class ConnectPackageMonitorRequest
    extends AuthenticatedWebServiceRequest<ConnectPackageMonitorResponse> {

  private String packageGuid;
  private String version;

  public ConnectPackageMonitorRequest() {
    super( ConnectPackageMonitorResponse.class );
  }

  @XmlAttribute(name = "guid")
  public String getPackageGuid() {
    return packageGuid;
  }
  
  public void setPackageGuid( String guid ) {
    this.packageGuid = guid;
  }

  @XmlAttribute(name = "version")
  public String getVersion() {
    return version;
  }
  
  public void setVersion( String version ) {
    this.version = version;
  }
  
  /**
   * The path is excluded from marshalling, so only guid and version reach the body.
   */
  @Override
  @XmlTransient
  public WSPath getWSRelativePath() {
    return new WSPath( WSType.WSBUILD, "connect/package/monitor" ); //$NON-NLS-1$
  }
}

/*
 * Sends a profile to the WSBUILD connect/profile/inspector endpoint and expects a
 * ProfileInspectionResponse. The XML body carries the convert-id, has-local-software-task and
 * new-convert attributes. Because the class implements IBinaryWebServiceRequest, a binary payload
 * comes from an IBinaryStreamProvider, which the caller sets with setStreamProvider before the
 * request is sent.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "inspection-request")
public class ProfileInspectionRequest extends AuthenticatedWebServiceRequest<ProfileInspectionResponse> implements IBinaryWebServiceRequest {
  
  /**
   * Source of the binary payload. Its getter is XmlTransient, so the provider itself never appears
   * in the XML.
   */
  private IBinaryStreamProvider provider;
  private String convertId;
  /**
   * Both flags default to false and are always written, because a primitive boolean has no null to
   * omit.
   */
  private boolean hasLocalSoftwareTask = false;
  private boolean newConvert = false;

  public ProfileInspectionRequest() {
    super(ProfileInspectionResponse.class);
  }

  @Override
  public WSPath getWSRelativePath() {
    return new WSPath( WSType.WSBUILD, "connect/profile/inspector" ); //$NON-NLS-1$
  }
  
  @Override
  public void setStreamProvider( IBinaryStreamProvider provider ) {
    this.provider = provider;    
  }
  
  @XmlAttribute(name = "has-local-software-task")
  public boolean isHasLocalSoftwareTask() {
    return hasLocalSoftwareTask;
  }

  public void setHasLocalSoftwareTask( boolean hasLocalSoftwareTask ) {
    this.hasLocalSoftwareTask = hasLocalSoftwareTask;
  }

  @Override
  @XmlTransient
  public IBinaryStreamProvider getStreamProvider() {
    return provider;
  }
  
  @XmlAttribute(name = "convert-id")
  public String getConvertId() {
    return convertId;
  }

  public void setConvertId( String convertId ) {
    this.convertId = convertId;
  }

  @XmlAttribute(name = "new-convert")
  public boolean isNewConvert() {
    return newConvert;
  }

  public void setNewConvert( boolean newConvert ) {
    this.newConvert = newConvert;
  }
}

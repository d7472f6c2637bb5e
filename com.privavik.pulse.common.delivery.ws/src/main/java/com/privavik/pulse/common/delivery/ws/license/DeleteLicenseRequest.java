/*
 * Authenticated admin request to "licenses/delete" that names the license to remove in the
 * license-id XML attribute; it is answered by a DeleteLicenseResponse.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deleteLicenseRequest")
public class DeleteLicenseRequest
    extends
      AuthenticatedWebServiceRequest<DeleteLicenseResponse> {

  public DeleteLicenseRequest() {
    // JAXB uses this no-argument constructor to build the object when reading XML.
    super(DeleteLicenseResponse.class);
  }

  /**
   * Stays null until set, and a null value writes no license-id attribute.
   */
  private String      licenseId;

  @Override
  public WSPath getWSRelativePath() {
    return new WSPath(WSType.WSADMIN, "licenses/delete");
  }

  /**
   * @param licenseId the licenseId to set
   */
  public void setLicenseId(String licenseId) {
    this.licenseId = licenseId;
  }

  /**
   * @return the licenseId
   */
  @XmlAttribute(name = "license-id")
  public String getLicenseId() {
    return licenseId;
  }

}

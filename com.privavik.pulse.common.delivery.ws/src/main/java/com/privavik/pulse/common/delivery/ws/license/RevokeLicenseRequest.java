/*
 * Authenticated admin request to "licenses/revoke" that sends a license group and a machine id as
 * XML attributes and is answered by a RevokeLicenseResponse.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "revokeLicenseRequest")
public class RevokeLicenseRequest
    extends
      AuthenticatedWebServiceRequest<RevokeLicenseResponse> {

  public RevokeLicenseRequest() {
    super(RevokeLicenseResponse.class);
  }

  /**
   * Its getter writes this value under the attribute name license-id, so the XML never shows a
   * licenseGroup name.
   */
  private String      licenseGroup;
  /**
   * An int, so it defaults to 0 and is always written as the machine-id attribute, even when never
   * set.
   */
  private int         machineId;

  @Override
  public WSPath getWSRelativePath() {
    return new WSPath(WSType.WSADMIN, "licenses/revoke");
  }

  /**
   * @param licenseGroup the licenseGroup to set
   */
  public void setLicenseGroup(String licenseGroup) {
    this.licenseGroup = licenseGroup;
  }

  /**
   * @return the licenseGroup
   */
  @XmlAttribute(name = "license-id")
  public String getLicenseGroup() {
    return licenseGroup;
  }

  /**
   * @param machineId the machineId to set
   */
  public void setMachineId(int machineId) {
    this.machineId = machineId;
  }

  /**
   * @return the machineId
   */
  @XmlAttribute(name = "machine-id")
  public int getMachineId() {
    return machineId;
  }

}

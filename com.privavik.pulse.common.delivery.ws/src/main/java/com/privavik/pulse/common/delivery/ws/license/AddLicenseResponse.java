/*
 * Reply to an add-license call that adds license-specific result codes and two optional string
 * elements, expected-url and expired-on, to the base response.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "addLicenseResponse")
public class AddLicenseResponse extends AbstractDeliveryWebServiceResponse {
  
  /**
   * Add-license result codes run from 2 to 7; this class defines none below 2.
   */
  public static final int INCORRECT_SERVER_URL=2;
  public static final int INVALID_LICENSE_PACK=3;
  public static final int NO_VALID_LICENSES=4;
  public static final int CORRUPT_LICENSES=5;
  public static final int NO_SERVER_LICENSE=6;
  public static final int COPY_FAIL=7;
  
  /**
   * Both fields stay null unless set, and JAXB leaves a null element out when marshalling.
   */
  private String expectedURL;
  private String expiredOn;
  
  public void setExpectedURL(String expectedURL) {
    this.expectedURL=expectedURL;
  }
  
  @XmlElement(name="expected-url")
  public String getExpectedURL() {
    return expectedURL;
  }
  
  public void setExpiredOn(String expiredOn) {
    this.expiredOn=expiredOn;
  }
  
  @XmlElement(name="expired-on")
  public String getExpiredOn() {
    return expiredOn;
  }

  

}

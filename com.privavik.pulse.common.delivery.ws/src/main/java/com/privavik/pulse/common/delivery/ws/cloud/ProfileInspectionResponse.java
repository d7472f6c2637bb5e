/*
 * Carries the result of a profile inspection. It holds a success flag, the names and identifiers
 * of the base, template and flavor as attributes, the package software list, and one extra element
 * kept as a raw DOM node. JAXB reads attributes into the string fields, package-software/software
 * elements into CloudConnectSoftware entries, and an element no other mapping claims into
 * localSoftware.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceResponse;

import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

@XmlRootElement(name = "inspection-response")
public class ProfileInspectionResponse extends DeliveryWebServiceResponse {
  /**
   * Defaults to false, so a response that lacks the success attribute reads as unsuccessful.
   */
  private boolean success;
  private String baseName;
  private String base;
  private String templateGuid;
  private String flavor;
  private String flavorVersion;
  private String flavorInternalVersion;
  private String flavorName;
  private String shortTitle;
  private List<CloudConnectSoftware> software;
  /**
   * Kept as an untyped DOM Element, so no class here checks its contents, and callers walk the
   * node themselves.
   */
  private Element localSoftware;

  /**
   * XmlAnyElement collects a child element that no other property maps. This property holds a
   * single Element, not a list.
   */
  @XmlAnyElement
  public Element getLocalSoftware() {
    return localSoftware;
  }

  public void setLocalSoftware( Element localSoftware ) {
    this.localSoftware = localSoftware;
  }

  @XmlAttribute(name = "success")
  public boolean isSuccess() {
    return success;
  }

  public void setSuccess( boolean success ) {
    this.success = success;
  }

  @XmlAttribute(name = "base-name")
  public String getBaseName() {
    return baseName;
  }
  
  public void setBaseName( String baseName ) {
    this.baseName = baseName;
  }

  @XmlAttribute(name = "base")
  public String getBase() {
    return base;
  }
  
  public void setBase( String base ) {
    this.base = base;
  }

  @XmlAttribute(name = "template-guid")
  public String getTemplateGuid() {
    return templateGuid;
  }

  public void setTemplateGuid( String templateGuid ) {
    this.templateGuid = templateGuid;
  }

  @XmlAttribute(name = "flavor")
  public String getFlavor() {
    return flavor;
  }

  public void setFlavor( String flavor ) {
    this.flavor = flavor;
  }

  @XmlAttribute(name = "flavor-version")
  public String getFlavorVersion() {
    return flavorVersion;
  }

  public void setFlavorVersion( String flavorVersion ) {
    this.flavorVersion = flavorVersion;
  }

  @XmlAttribute(name = "flavor-name")
  public String getFlavorName() {
    return flavorName;
  }

  public void setFlavorName( String flavorName ) {
    this.flavorName = flavorName;
  }
  
  @XmlAttribute(name = "flavor-internal-version")
  public String getFlavorInternalVersion() {
    return flavorInternalVersion;
  }

  public void setFlavorInternalVersion( String flavorInternalVersion ) {
    this.flavorInternalVersion = flavorInternalVersion;
  }

  /**
   * Software entries sit inside a package-software wrapper, one software element each, in document
   * order.
   */
  @XmlElementWrapper(name = "package-software")
  @XmlElement(name = "software")
  public List<CloudConnectSoftware> getSoftware() {
    return software;
  }

  public void setSoftware( List<CloudConnectSoftware> software ) {
    this.software = software;
  }
  
  @XmlAttribute(name = "short-title")
  public String getShortTitle() {
    return shortTitle;
  }
  
  public void setShortTitle( String shortTitle ) {
   this.shortTitle = shortTitle;
  }
}

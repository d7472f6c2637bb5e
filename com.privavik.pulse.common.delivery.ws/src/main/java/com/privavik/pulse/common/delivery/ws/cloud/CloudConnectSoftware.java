package com.privavik.pulse.common.delivery.ws.cloud;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One piece of software found in an inspected profile, by id and version.
 */
public class CloudConnectSoftware {
  private String id;
  private String version;

  @XmlAttribute(name = "id")
  public String getId() {
    return id;
  }

  public void setId( String id ) {
    this.id = id;
  }

  @XmlAttribute(name = "version")
  public String getVersion() {
    return version;
  }

  public void setVersion( String version ) {
    this.version = version;
  }
}

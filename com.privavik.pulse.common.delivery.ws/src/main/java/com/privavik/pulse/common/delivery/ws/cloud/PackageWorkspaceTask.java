package com.privavik.pulse.common.delivery.ws.cloud;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A workspace task file to add to the created package, by file name (as uploaded for
 * workspacetask/download).
 */
public class PackageWorkspaceTask {
  private String fileName;

  @XmlAttribute(name = "file-name")
  public String getFileName() {
    return fileName;
  }

  public void setFileName( String fileName ) {
    this.fileName = fileName;
  }
}

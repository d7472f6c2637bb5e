/*
 * Asks for one workspace task file from a package, named by the file-name and package-guid
 * attributes, and expects a WorkspaceTaskDownloadResponse. Both constructors register that
 * response type, and the two-argument constructor also fills both attributes at once.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "workspace-task-download-request")
public class WorkspaceTaskDownloadRequest extends AuthenticatedWebServiceRequest<WorkspaceTaskDownloadResponse> {
  
  /**
   * file name of the workspace task in the package
   */
  private String fileName;
  /**
   * Guid of the package the file is taken from, sent as the package-guid attribute.
   */
  private String packageGuid;

  public WorkspaceTaskDownloadRequest() {
    super( WorkspaceTaskDownloadResponse.class );
  }

  /**
   * Passes the response type straight to super instead of chaining to this(), which has the same
   * effect.
   */
  public WorkspaceTaskDownloadRequest( String fileName, String packageGuid ) {
    super( WorkspaceTaskDownloadResponse.class );
    this.fileName = fileName;
    this.packageGuid = packageGuid;
  }
  
  @XmlAttribute(name = "file-name")
  public String getFileName() {
    return fileName;
  }

  
  public void setFileName( String fileName ) {
    this.fileName = fileName;
  }

  @XmlAttribute(name = "package-guid")
  public String getPackageGuid() {
    return packageGuid;
  }


  public void setPackageGuid( String packageGuid ) {
    this.packageGuid = packageGuid;
  }


  @Override
  public WSPath getWSRelativePath() {
    return new WSPath( WSType.WSADMIN, "/ws/build/workspacetask/download" ); //$NON-NLS-1$
  }
}

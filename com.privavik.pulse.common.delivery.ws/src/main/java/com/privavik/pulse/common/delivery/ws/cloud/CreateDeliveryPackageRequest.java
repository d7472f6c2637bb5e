/*
 * Describes a package to create and posts it to the WSBUILD create/package endpoint, expecting a
 * CreateDeliveryPackageResponse. The template, user package, package name and group name travel as
 * attributes. Workspace tasks and extra software travel as wrapped lists of task and software
 * elements, and promote and security-override as child elements. Any field left null is left out
 * of the XML.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Create a package on the server
 */
@XmlRootElement(name = "createPackageRequest")
public class CreateDeliveryPackageRequest extends AuthenticatedWebServiceRequest<CreateDeliveryPackageResponse> {
  private String templatePackage;
  private String userPackage;
  private String packageName;
  private String groupName;
  private FlagValue promote;
  private String securityOverride;
  /**
   * Marshalled inside a workspace-tasks wrapper with one task element per entry, in list order.
   */
  private List<PackageWorkspaceTask> workspaceTasks;
  /**
   * Because this is a SortedSet, duplicate names collapse and the software elements are written in
   * the set's order. With natural String order, adding "b", "a", "a" yields a then b.
   */
  private SortedSet<String> extraSoftware;

  public CreateDeliveryPackageRequest() {
    super( CreateDeliveryPackageResponse.class );
  }

  @XmlAttribute(name = "template-package")
  public String getTemplatePackage() {
    return templatePackage;
  }

  public void setTemplatePackage( String templatePackage ) {
    this.templatePackage = templatePackage;
  }

  @XmlAttribute(name = "user-package")
  public String getUserPackage() {
    return userPackage;
  }

  public void setUserPackage( String userPackage ) {
    this.userPackage = userPackage;
  }

  @XmlAttribute(name = "package-name")
  public String getPackageName() {
    return packageName;
  }

  public void setPackageName( String packageName ) {
    this.packageName = packageName;
  }

  @XmlAttribute(name = "group-name")
  public String getGroupName() {
    return groupName;
  }

  public void setGroupName( String groupName ) {
    this.groupName = groupName;
  }

  @XmlElementWrapper(name = "workspace-tasks")
  @XmlElement(name = "task")
  public List<PackageWorkspaceTask> getWorkspaceTasks() {
    return workspaceTasks;
  }

  public void setWorkspaceTasks( List<PackageWorkspaceTask> workspaceTasks ) {
    this.workspaceTasks = workspaceTasks;
  }

  @XmlElementWrapper(name = "extra-software")
  @XmlElement(name = "software")
  public SortedSet<String> getExtraSoftware() {
    return extraSoftware;
  }

  public void setExtraSoftware( SortedSet<String> extraSoftware ) {
    this.extraSoftware = extraSoftware;
  }

  @XmlElement(name = "promote")
  public FlagValue getPromote() {
    return promote;
  }

  public void setPromote( FlagValue promote ) {
    this.promote = promote;
  }
  
  /**
   * Returns true whenever a promote value was set, whatever that value is. A null promote is not
   * marshalled, so false here means the request carries no promote element.
   */
  public boolean hasPromote() {
    if( promote != null ) {
      return true;
    }
    return false;
  }

  /**
   * This string is sent as a child element, while the other strings in this class are attributes.
   */
  @XmlElement(name = "security-override")
  public String getSecurityOverride() {
    return this.securityOverride;
  }

  public void setSecurityOverride( String securityOverride ) {
    this.securityOverride = securityOverride;
  }

  @Override
  public WSPath getWSRelativePath() {
    return new WSPath( WSType.WSBUILD, "create/package" ); //$NON-NLS-1$
  }

}

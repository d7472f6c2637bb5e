/*
 * Holds the record of one end-user support bundle as a JAXB-bound bean. Each getter carries the
 * XML name of its property, so the eight scalar properties become attributes of the support-bundle
 * element and the two free-text properties become child elements. No method checks or converts a
 * value: each setter stores what it is given, and the matching getter returns it unchanged.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A support bundle that an end user sent from a package: who, when, from where, what they wrote
 * and the admin's comment and status.
 */
@XmlRootElement(name = "support-bundle")
public class DeliverySupportBundleMetadata extends VersionedModelObject {

	private String packageId;
	private String packageName;
	private String supportBundleName;
	/**
	 * JAXB's plain enum mapping writes the constant name, for example OPEN rather than its label
	 * "Open". A null status leaves the attribute out.
	 */
	private DeliverySupportBundleStatus status;
	/**
	 * This is a primitive long, so it reads 0 and is still written as an attribute when no setter
	 * has run.
	 */
	private long creationDate;
	private String ipAddress;
	private String systemUser;
	private String email;
	private String comment;
	private String userDescription;

	@XmlAttribute(name = "package-id")
	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	@XmlAttribute(name = "package-name")
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@XmlAttribute(name = "bundle-name")
	public String getSupportBundleName() {
		return supportBundleName;
	}

	public void setSupportBundleName(String supportBundleName) {
		this.supportBundleName = supportBundleName;
	}

	@XmlAttribute(name = "status")
	public DeliverySupportBundleStatus getStatus() {
		return status;
	}

	public void setStatus(DeliverySupportBundleStatus status) {
		this.status = status;
	}

	@XmlAttribute(name = "created")
	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	@XmlAttribute(name = "ip-address")
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@XmlAttribute(name = "system-user")
	public String getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	@XmlAttribute(name = "email")
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The admin's comment and the user's description are the only properties written as child
	 * elements rather than attributes, so a null value shows up as a missing element.
	 */
	@XmlElement(name = "comment")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@XmlElement(name = "user-description")
	public String getUserDescription() {
		return userDescription;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}
}

/*
 * Records a notification jar's location and checksum as two XML attributes. It can be created
 * empty and filled by setters, or filled directly through the two-argument constructor.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A jar that decides when a notification is shown, kept in the package content.
 */
@XmlType(name = "delivery-package-notification-custom-jar")
public class DeliveryPackageNotificationCustomJar extends ModelObject {

	private String path;
	private String checksum;

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * JAXB needs this no-argument constructor to create the object before it sets the attributes.
	 */
	public DeliveryPackageNotificationCustomJar() {
	}

	public DeliveryPackageNotificationCustomJar(String path, String checksum) {
		this.path = path;
		this.checksum = checksum;
	}
}

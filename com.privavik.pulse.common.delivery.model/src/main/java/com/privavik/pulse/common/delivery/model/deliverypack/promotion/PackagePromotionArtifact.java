/*
 * Describes one built installer file as a JAXB type whose four properties are all attributes. It
 * has no root element, so it is only written nested inside another element, such as an artifact
 * entry of a promotion.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * A file built for a promotion: an online or offline installer for one system.
 */
@XmlType(name = "package-promotion-artifact")
public class PackagePromotionArtifact {

	private ArtifactType type;
	private String os;
	private String fileName;
	/**
	 * As a primitive long this reads 0 and is written as 0 when never set.
	 */
	private long fileSize;

	@XmlAttribute(name = "type")
	public ArtifactType getType() {
		return type;
	}

	public void setType(ArtifactType type) {
		this.type = type;
	}

	/**
	 * The annotation fixes the attribute name as lowercase os, even though the accessor is getOS.
	 */
	@XmlAttribute(name = "os")
	public String getOS() {
		return os;
	}

	public void setOS(String os) {
		this.os = os;
	}

	@XmlAttribute(name = "file-name")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@XmlAttribute(name = "file-size")
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Marshalled by constant name, ONLINE_INSTALLER or OFFLINE_INSTALLER.
	 */
	@XmlEnum
	public enum ArtifactType {
		ONLINE_INSTALLER, OFFLINE_INSTALLER
	}
}

/*
 * Describes one downloadable installer for JAXB. Pack id and version, the active flag, the minimum
 * server version, the size and the checksum are written as attributes, while branding and the
 * required ids are written as elements. The local file it was downloaded to is kept only in memory
 * because its getter is transient. Instances sort by the inherited id through
 * CompareUtil.nullSafeCompare, so a sorted set keeps one installer per id.
 */
package com.privavik.pulse.common.delivery.model.packs.install;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;

import java.io.File;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * An installer of a software pack that admins can get from the pack catalog: the pack version it
 * installs, where to download it (size, checksum), the server version it needs and the installers
 * it requires (by id). installerFile is the local download. Ordered by id.
 */
@XmlType(name = "software-pack-installer")
public class SoftwarePackInstaller extends ModelObject implements Comparable<SoftwarePackInstaller> {

	private String packId;
	private String packVersion;
	private boolean active;
	/**
	 * Converted to and from its attribute text by VersionXmlAdapter; a null value leaves the
	 * minimum-server attribute out of the XML.
	 */
	private Version minimumSDC;
	private SoftwarePackVersionBranding branding;
	private String installerURL;
	/**
	 * A primitive long, so an installer read without a download-size attribute keeps 0 rather than
	 * null.
	 */
	private long downloadSize;
	private String checksum;
	/**
	 * Written as one requires element per entry with no wrapper; the sorted set drops entries that
	 * compare equal.
	 */
	private SortedSet<IDValue> requirements;
	/**
	 * Excluded from XML by the transient getter, so an unmarshalled installer has this null until
	 * setInstallerFile is called.
	 */
	private File installerFile;

	@XmlAttribute(name = "pack-id")
	public String getPackId() {
		return packId;
	}

	public void setPackId(String packId) {
		this.packId = packId;
	}

	@XmlAttribute(name = "pack-version")
	public String getPackVersion() {
		return packVersion;
	}

	public void setPackVersion(String packVersion) {
		this.packVersion = packVersion;
	}

	@XmlAttribute(name = "active")
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@XmlAttribute(name = "minimum-server")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getMinimumSDC() {
		return minimumSDC;
	}

	public void setMinimumSDC(Version minimumSDC) {
		this.minimumSDC = minimumSDC;
	}

	@XmlElement(name = "branding")
	public SoftwarePackVersionBranding getBranding() {
		return branding;
	}

	public void setBranding(SoftwarePackVersionBranding branding) {
		this.branding = branding;
	}

	@XmlAttribute(name = "installer-url")
	public String getInstallerURL() {
		return installerURL;
	}

	public void setInstallerURL(String installerURL) {
		this.installerURL = installerURL;
	}

	@XmlAttribute(name = "download-size")
	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@XmlElement(name = "requires")
	public SortedSet<IDValue> getRequirements() {
		return requirements;
	}

	public void setRequirements(SortedSet<IDValue> requirements) {
		this.requirements = requirements;
	}

	@XmlTransient
	public File getInstallerFile() {
		return installerFile;
	}

	public void setInstallerFile(File installerFile) {
		this.installerFile = installerFile;
	}

	/**
	 * Orders by id only, so two installers with the same id but different pack versions count as
	 * one element in a SortedSet such as those in SoftwarePackInstallers.
	 */
	@Override
	public int compareTo(SoftwarePackInstaller o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}

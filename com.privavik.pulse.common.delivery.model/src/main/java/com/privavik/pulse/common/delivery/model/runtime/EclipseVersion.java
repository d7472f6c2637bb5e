package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * An Eclipse release and the versions of the bundles that identify it (the Eclipse main feature,
 * the platform and JDT); the server runtime lists the releases it has runtime sites for.
 */
@XmlType(name = "eclipse-version")
public class EclipseVersion {

	private Version eclipseVersion;
	private Version mainVersion;
	private Version platformVersion;
	private Version jdtVersion;

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getEclipseVersion() {
		return eclipseVersion;
	}

	public void setEclipseVersion(Version eclipseVersion) {
		this.eclipseVersion = eclipseVersion;
	}

	@XmlAttribute(name = "main")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getMainVersion() {
		return mainVersion;
	}

	public void setMainVersion(Version mainVersion) {
		this.mainVersion = mainVersion;
	}

	@XmlAttribute(name = "platform")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getPlatformVersion() {
		return platformVersion;
	}

	public void setPlatformVersion(Version platformVersion) {
		this.platformVersion = platformVersion;
	}

	@XmlAttribute(name = "jdt")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getJdtVersion() {
		return jdtVersion;
	}

	public void setJdtVersion(Version jdtVersion) {
		this.jdtVersion = jdtVersion;
	}

	/**
	 * True when each given version that is not null equals this release's version of that bundle,
	 * ignoring qualifiers.
	 */
	boolean matches(Version main, Version platform, Version jdt) {
		return same(mainVersion, main) && same(platformVersion, platform) && same(jdtVersion, jdt);
	}

	private static boolean same(Version own, Version given) {
		if (given == null) {
			return true;
		}
		return own != null && own.getMajor() == given.getMajor() && own.getMinor() == given.getMinor()
				&& own.getMicro() == given.getMicro();
	}
}

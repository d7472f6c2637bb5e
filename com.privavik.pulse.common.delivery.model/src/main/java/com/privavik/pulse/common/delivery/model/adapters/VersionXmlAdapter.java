/*
 * Converts OSGi versions to and from their text form for XML.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.osgi.framework.Version;

/**
 * An OSGi Version as its text ("1.2.3.qualifier").
 */
public class VersionXmlAdapter extends XmlAdapter<String, Version> {

	@Override
	public String marshal(Version version) {
		return version == null ? null : version.toString();
	}

	@Override
	public Version unmarshal(String text) {
		// Surrounding whitespace is trimmed first; malformed text makes parseVersion throw
		// IllegalArgumentException.
		return text == null ? null : Version.parseVersion(text.trim());
	}
}

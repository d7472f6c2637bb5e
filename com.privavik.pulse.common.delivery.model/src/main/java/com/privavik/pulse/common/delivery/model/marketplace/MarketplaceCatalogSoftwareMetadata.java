package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * What a marketplace says about one of its catalog entries: whether it is featured and which
 * version it offers (null for the latest).
 */
@XmlType(name = "marketplace-catalog-software-metadata")
public class MarketplaceCatalogSoftwareMetadata extends MarketplaceCatalogSoftware {

	private boolean featured;
	private Version version;

	@XmlAttribute(name = "featured")
	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}
}

/*
 * Bundles a marketplace's branding, its catalog and the ids of the marketplaces it includes into
 * one marketplace root element. Branding and catalog are single child elements. The ids are
 * strings gathered under an included-marketplaces wrapper, one marketplace element each, and kept
 * in a SortedSet so that each id is held only once.
 */
package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A secure marketplace: its branding, its catalog of software, and the ids of the other
 * marketplaces whose software it also offers.
 */
@XmlRootElement(name = "marketplace")
public class Marketplace extends VersionedModelObject {

	private MarketplaceBranding branding;
	private MarketplaceCatalog catalog;
	private SortedSet<String> includedMarketplaces;

	@XmlElement(name = "branding")
	public MarketplaceBranding getBranding() {
		return branding;
	}

	public void setBranding(MarketplaceBranding branding) {
		this.branding = branding;
	}

	@XmlElement(name = "catalog")
	public MarketplaceCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(MarketplaceCatalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * Without this wrapper, the ids would sit directly under the marketplace root, each one as an
	 * element also named marketplace.
	 */
	@XmlElementWrapper(name = "included-marketplaces")
	@XmlElement(name = "marketplace")
	public SortedSet<String> getIncludedMarketplaces() {
		return includedMarketplaces;
	}

	public void setIncludedMarketplaces(SortedSet<String> includedMarketplaces) {
		this.includedMarketplaces = includedMarketplaces;
	}
}

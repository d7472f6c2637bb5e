package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The software of a marketplace. In INCLUDE_ITEMS_IN_SET mode the catalog holds the listed
 * software; in EXCLUDE_ITEMS_IN_SET mode it holds everything else. The featured list is filled
 * automatically unless the manual-featured flag is present.
 */
@XmlType(name = "marketplace-catalog")
public class MarketplaceCatalog extends ModelObject {

	private SecureCatalogSoftwareSetMode mode;
	private SortedSet<MarketplaceCatalogSoftware> softwareForInclusionMode;
	private SortedSet<MarketplaceCatalogSoftwareMetadata> softwareMetadata;
	private FlagValue manualFeaturedSoftwareOnly;

	@XmlAttribute(name = "mode")
	public SecureCatalogSoftwareSetMode getMode() {
		return mode;
	}

	public void setMode(SecureCatalogSoftwareSetMode mode) {
		this.mode = mode;
	}

	@XmlElementWrapper(name = "software-set")
	@XmlElement(name = "software")
	public SortedSet<MarketplaceCatalogSoftware> getSoftwareForInclusionMode() {
		return softwareForInclusionMode;
	}

	public void setSoftwareForInclusionMode(SortedSet<MarketplaceCatalogSoftware> softwareForInclusionMode) {
		this.softwareForInclusionMode = softwareForInclusionMode;
	}

	@XmlElementWrapper(name = "software-metadata")
	@XmlElement(name = "software")
	public SortedSet<MarketplaceCatalogSoftwareMetadata> getSoftwareMetadata() {
		return softwareMetadata;
	}

	public void setSoftwareMetadata(SortedSet<MarketplaceCatalogSoftwareMetadata> softwareMetadata) {
		this.softwareMetadata = softwareMetadata;
	}

	@XmlElement(name = "manual-featured-software-only")
	public FlagValue getManualFeaturedSoftwareOnly() {
		return manualFeaturedSoftwareOnly;
	}

	public void setManualFeaturedSoftwareOnly(FlagValue manualFeaturedSoftwareOnly) {
		this.manualFeaturedSoftwareOnly = manualFeaturedSoftwareOnly;
	}

	public boolean shouldAutoFillFeaturedList() {
		return manualFeaturedSoftwareOnly == null;
	}

	/**
	 * @return the metadata of the software with that id, or null
	 */
	public MarketplaceCatalogSoftwareMetadata getSoftwareMetadataFor(String id) {
		if (softwareMetadata != null && id != null) {
			for (MarketplaceCatalogSoftwareMetadata metadata : softwareMetadata) {
				if (id.equals(metadata.getId()))
					return metadata;
			}
		}
		return null;
	}

	/**
	 * @return the metadata of the featured software, or null when none is featured
	 */
	@XmlTransient
	public SortedSet<MarketplaceCatalogSoftwareMetadata> getManuallyFeaturedSoftwareSet() {
		SortedSet<MarketplaceCatalogSoftwareMetadata> featured = new TreeSet<MarketplaceCatalogSoftwareMetadata>();
		if (softwareMetadata != null) {
			for (MarketplaceCatalogSoftwareMetadata metadata : softwareMetadata) {
				if (metadata.isFeatured())
					featured.add(metadata);
			}
		}
		return featured.isEmpty() ? null : featured;
	}

	/**
	 * Unfeatures the given software, or all software when entries is null. Metadata that then says
	 * nothing (not featured, no version) is dropped, and an empty metadata set is stored as null.
	 */
	public void removeFeaturedSoftware(Collection<? extends MarketplaceCatalogSoftware> entries) {
		if (softwareMetadata == null)
			return;
		for (Iterator<MarketplaceCatalogSoftwareMetadata> it = softwareMetadata.iterator(); it.hasNext();) {
			MarketplaceCatalogSoftwareMetadata metadata = it.next();
			if (entries != null && !containsSoftware(entries, metadata))
				continue;
			metadata.setFeatured(false);
			if (metadata.getVersion() == null)
				it.remove();
		}
		if (softwareMetadata.isEmpty())
			softwareMetadata = null;
	}

	private static boolean containsSoftware(Collection<? extends MarketplaceCatalogSoftware> entries, MarketplaceCatalogSoftwareMetadata metadata) {
		for (MarketplaceCatalogSoftware entry : entries) {
			if (entry.compareTo(metadata) == 0)
				return true;
		}
		return false;
	}
}

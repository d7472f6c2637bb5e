package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A piece of software in a marketplace catalog: an exposed software of a pack version or an exposed
 * unit of a library version (type), by the id of that version (source) and its own id. Ordered by
 * type, source, then id.
 */
@XmlType(name = "marketplace-catalog-software")
public class MarketplaceCatalogSoftware implements Comparable<MarketplaceCatalogSoftware> {

	private SecureCatalogSoftwareType type;
	private String source;
	private String id;

	@XmlAttribute(name = "type")
	public SecureCatalogSoftwareType getType() {
		return type;
	}

	public void setType(SecureCatalogSoftwareType type) {
		this.type = type;
	}

	@XmlAttribute(name = "source")
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(MarketplaceCatalogSoftware o) {
		int result = CompareUtil.nullSafeCompare(type, o.type);
		if (result == 0)
			result = CompareUtil.nullSafeCompare(source, o.source);
		return result != 0 ? result : CompareUtil.nullSafeCompare(id, o.id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MarketplaceCatalogSoftware && compareTo((MarketplaceCatalogSoftware) obj) == 0;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}

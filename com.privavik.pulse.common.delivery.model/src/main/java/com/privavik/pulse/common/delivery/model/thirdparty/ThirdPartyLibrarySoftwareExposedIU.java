/*
 * A JAXB type that carries the admin's settings for one exposed unit; its id comes from
 * ModelObject. The set-valued fields are sorted and written inside their wrapper elements:
 * categories, included-ius and authorized-groups. Because compareTo reads only the id, a sorted
 * set of these holds one entry per id, and adding a second entry with the same id but other titles
 * or groups leaves the first one in place.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * How the admin presents one exposed unit of a library: title, description, image, catalog
 * categories, whether marketplaces may offer it, the units it brings along and the groups allowed to
 * see it. Its id is the installable unit id. Ordered by id.
 */
@XmlType(name = "third-party-library-software-exposed-iu")
public class ThirdPartyLibrarySoftwareExposedIU extends ModelObject implements Comparable<ThirdPartyLibrarySoftwareExposedIU> {

	private String title;
	private String description;
	private SizedImage image;
	/**
	 * Being an object rather than a primitive, the flag can be null when the element is absent.
	 */
	private FlagValue catalogAvailable;
	private SortedSet<String> categories;
	/**
	 * Ordered by their own id, so an included unit is listed once however often it is added.
	 */
	private SortedSet<ThirdPartyLibrarySoftwareIncludedIU> includedIUs;
	/**
	 * Group ids, serialized as group elements inside authorized-groups.
	 */
	private SortedSet<String> authorizedIDs;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = "image")
	public SizedImage getImage() {
		return image;
	}

	public void setImage(SizedImage image) {
		this.image = image;
	}

	@XmlElement(name = "catalog-available")
	public FlagValue getCatalogAvailable() {
		return catalogAvailable;
	}

	public void setCatalogAvailable(FlagValue catalogAvailable) {
		this.catalogAvailable = catalogAvailable;
	}

	@XmlElementWrapper(name = "categories")
	@XmlElement(name = "category")
	public SortedSet<String> getCategories() {
		return categories;
	}

	public void setCategories(SortedSet<String> categories) {
		this.categories = categories;
	}

	@XmlElementWrapper(name = "included-ius")
	@XmlElement(name = "iu")
	public SortedSet<ThirdPartyLibrarySoftwareIncludedIU> getIncludedIUs() {
		return includedIUs;
	}

	public void setIncludedIUs(SortedSet<ThirdPartyLibrarySoftwareIncludedIU> includedIUs) {
		this.includedIUs = includedIUs;
	}

	@XmlElementWrapper(name = "authorized-groups")
	@XmlElement(name = "group")
	public SortedSet<String> getAuthorizedIDs() {
		return authorizedIDs;
	}

	public void setAuthorizedIDs(SortedSet<String> authorizedIDs) {
		this.authorizedIDs = authorizedIDs;
	}

	@Override
	public int compareTo(ThirdPartyLibrarySoftwareExposedIU o) {
		// A null id is ordered through CompareUtil.nullSafeCompare instead of throwing; no other
		// field takes part in the order.
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}

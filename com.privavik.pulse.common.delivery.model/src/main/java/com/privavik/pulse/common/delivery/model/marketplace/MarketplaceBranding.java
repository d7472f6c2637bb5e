/*
 * Holds a marketplace's display name, description and sized images for JAXB. Through getImages it
 * also serves as an IImagesSource. The images are kept in a sorted set, and each is written as its
 * own image child element.
 */
package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Name, description and images of a marketplace.
 */
@XmlType(name = "marketplace-branding")
public class MarketplaceBranding extends ModelObject implements IImagesSource {

	private String name;
	private String description;
	private SortedSet<SizedImage> images;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = "image")
	public SortedSet<SizedImage> getImages() {
		return images;
	}

	public void setImages(SortedSet<SizedImage> images) {
		this.images = images;
	}

	/**
	 * Drops the whole set instead of emptying it, so getImages returns null afterwards and no
	 * image element is written. Callers reading the images must be ready for null.
	 */
	public void removeBrandingImage() {
		images = null;
	}
}

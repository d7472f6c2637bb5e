/*
 * Holds the display data of a pack version or component: a title, a free-text version label, a
 * description, one image address and a sorted set of sized images. These are bound to XML
 * attributes and elements, and the class implements IImagesSource.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Title, version label, description and icons of a pack version or component.
 */
@XmlType(name = "software-pack-version-branding")
public class SoftwarePackVersionBranding extends ModelObject implements IImagesSource {

	private String title;
	/**
	 * A free-text label, unlike SoftwarePackVersion's parsed Version, so it is shown as written
	 * and plays no part in ordering.
	 */
	private String version;
	private String description;
	private String imageURL;
	private SortedSet<SizedImage> images;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Address of the image shown for this branding in catalogs.
	 */
	@XmlAttribute(name = "image-url")
	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	/**
	 * The images are wrapped in an images element; when that element is absent this stays null
	 * rather than empty.
	 */
	@XmlElementWrapper(name = "images")
	@XmlElement(name = "image")
	public SortedSet<SizedImage> getImages() {
		return images;
	}

	public void setImages(SortedSet<SizedImage> images) {
		this.images = images;
	}
}

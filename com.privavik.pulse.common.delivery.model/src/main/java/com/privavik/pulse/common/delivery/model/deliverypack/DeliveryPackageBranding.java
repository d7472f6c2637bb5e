/*
 * Holds a package's branding as JAXB attributes and elements, plus a sorted map of free-form
 * parameters written through ParameterXmlAdapter. The short title in use is either the stored one
 * or, when the calculate flag is present, one derived from the title by the static slug function.
 * Equality compares every field, while the hash uses only title, short title, version and
 * description, a subset of what equals checks.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.Locale;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Title, short title (the package's web address), version, description and icons of a delivery
 * package. The short title and the version can be calculated: from the title, and by the server.
 */
@XmlType(name = "delivery-package-branding")
public class DeliveryPackageBranding extends ModelObject implements IImagesSource {

	private String title;
	private String shortTitle;
	private String version;
	private String description;
	/**
	 * getActiveShortTitle switches to the calculated title as soon as this flag is non-null,
	 * whatever value the flag carries.
	 */
	private FlagValue calculateShortTitle;
	private FlagValue calculateVersion;
	private SortedSet<SizedImage> images;
	private SortedMap<String, String> parameters;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(name = "short-title")
	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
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

	@XmlElement(name = "calculate-short-title")
	public FlagValue getCalculateShortTitle() {
		return calculateShortTitle;
	}

	public void setCalculateShortTitle(FlagValue calculateShortTitle) {
		this.calculateShortTitle = calculateShortTitle;
	}

	@XmlElement(name = "calculate-version")
	public FlagValue getCalculateVersion() {
		return calculateVersion;
	}

	public void setCalculateVersion(FlagValue calculateVersion) {
		this.calculateVersion = calculateVersion;
	}

	@XmlElementWrapper(name = "images")
	@XmlElement(name = "image")
	public SortedSet<SizedImage> getImages() {
		return images;
	}

	public void setImages(SortedSet<SizedImage> images) {
		this.images = images;
	}

	@XmlElement(name = "parameters")
	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	public boolean hasCalculateShortTitle() {
		return calculateShortTitle != null;
	}

	public boolean hasCalculateVersion() {
		return calculateVersion != null;
	}

	/**
	 * The short title in use: the one calculated from the title when calculation is on, else the
	 * one set.
	 */
	public String getActiveShortTitle() {
		// With calculation on, the result is null when the title is null or has no letters or
		// digits, even if a short title was stored.
		return hasCalculateShortTitle() ? calculateShortTitle() : shortTitle;
	}

	public String calculateShortTitle() {
		return calculateShortTitle(title);
	}

	/**
	 * A web address made from a title: lower case letters and digits, other runs of characters
	 * become one '-', no leading or trailing '-'. Null when nothing is left.
	 */
	public static String calculateShortTitle(String title) {
		if (title == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		boolean dash = false;
		// Trimming and lowercasing use the English locale, so the result does not depend on the
		// default locale. For example, "  My App 2.0! " gives "my-app-2-0": the space and the '.'
		// set dash, which emits one '-' before the next letter or digit, and the trailing '!' sets
		// dash with nothing after it.
		for (char c : title.trim().toLowerCase(Locale.ENGLISH).toCharArray()) {
			// Only ASCII letters and digits are kept; accented letters and other characters act as
			// separators.
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
				// The length check drops leading separators, so the result never starts with '-'.
				if (dash && result.length() > 0) {
					result.append('-');
				}
				result.append(c);
				dash = false;
			} else {
				dash = true;
			}
		}
		// A title without any ASCII letter or digit gives null.
		return result.length() == 0 ? null : result.toString();
	}

	/**
	 * Forgets the branding images; their files are removed by the caller.
	 */
	public void removeBrandingImages() {
		// Setting the field to null, rather than clearing the set, leaves any set a caller still
		// holds unchanged.
		images = null;
	}

	public String getParameter(String key) {
		return parameters == null ? null : parameters.get(key);
	}

	/**
	 * Creates the TreeMap on first use, so a branding with no parameters keeps a null map.
	 */
	public void setParameter(String key, String value) {
		if (parameters == null) {
			parameters = new TreeMap<String, String>();
		}
		parameters.put(key, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeliveryPackageBranding))
			return false;
		DeliveryPackageBranding other = (DeliveryPackageBranding) obj;
		return CompareUtil.equalsWithNull(title, other.title) && CompareUtil.equalsWithNull(shortTitle, other.shortTitle)
				&& CompareUtil.equalsWithNull(version, other.version) && CompareUtil.equalsWithNull(description, other.description)
				&& CompareUtil.equalsWithNull(calculateShortTitle, other.calculateShortTitle)
				&& CompareUtil.equalsWithNull(calculateVersion, other.calculateVersion) && CompareUtil.equalsWithNull(images, other.images)
				&& CompareUtil.equalsWithNull(parameters, other.parameters);
	}

	@Override
	public int hashCode() {
		// Hashes only four text fields, a subset of those equals compares, so brandings that
		// differ only in flags, images or parameters get the same hash.
		return Objects.hash(title, shortTitle, version, description);
	}
}

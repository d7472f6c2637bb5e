/*
 * Describes one notification as a JAXB-bound bean whose getters map text, link, severity, scope,
 * tags, image, timing and repeat settings to XML attributes or elements. The id used for ordering
 * and for the image path comes from ModelObject through getId(), so compareTo and
 * calculateNotificationImagePath both depend on it being set. fromPrincipal is marked transient
 * and is never written to XML. clone delegates to ModelObject and only narrows the return type.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A message that a package shows its users: text, link, severity, image, when and how often.
 * Ordered by id.
 */
@XmlType(name = "delivery-package-notification")
public class DeliveryPackageNotification extends ModelObject implements Comparable<DeliveryPackageNotification> {

	private String title;
	private String message;
	private String link;
	private DeliveryPackageNotificationSeverity severity;
	private DeliveryPackageNotificationScope scope;
	/**
	 * May be null or empty; hasTags treats both as no tags.
	 */
	private SortedSet<String> tags;
	private SizedImage image;
	/**
	 * showAfter and validUntil are plain longs, so an unset value reads as 0 after construction.
	 */
	private long showAfter;
	private long validUntil;
	private boolean delayedDisplay;
	private DeliveryPackageNotificationDisplayInterval displayInterval;
	private DeliveryPackageNotificationCustomJar customJar;
	private boolean fromPrincipal;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@XmlAttribute(name = "link")
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@XmlAttribute(name = "severity")
	public DeliveryPackageNotificationSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(DeliveryPackageNotificationSeverity severity) {
		this.severity = severity;
	}

	@XmlAttribute(name = "scope")
	public DeliveryPackageNotificationScope getScope() {
		return scope;
	}

	public void setScope(DeliveryPackageNotificationScope scope) {
		this.scope = scope;
	}

	@XmlElement(name = "tag")
	public SortedSet<String> getTags() {
		return tags;
	}

	public void setTags(SortedSet<String> tags) {
		this.tags = tags;
	}

	@XmlElement(name = "image")
	public SizedImage getImage() {
		return image;
	}

	public void setImage(SizedImage image) {
		this.image = image;
	}

	@XmlAttribute(name = "show-after")
	public long getShowAfter() {
		return showAfter;
	}

	public void setShowAfter(long showAfter) {
		this.showAfter = showAfter;
	}

	@XmlAttribute(name = "valid-until")
	public long getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}

	@XmlAttribute(name = "delayed-display")
	public boolean isDelayedDisplay() {
		return delayedDisplay;
	}

	public void setDelayedDisplay(boolean delayedDisplay) {
		this.delayedDisplay = delayedDisplay;
	}

	@XmlElement(name = "display-interval")
	public DeliveryPackageNotificationDisplayInterval getDisplayInterval() {
		return displayInterval;
	}

	public void setDisplayInterval(DeliveryPackageNotificationDisplayInterval displayInterval) {
		this.displayInterval = displayInterval;
	}

	@XmlElement(name = "custom-jar")
	public DeliveryPackageNotificationCustomJar getCustomJar() {
		return customJar;
	}

	public void setCustomJar(DeliveryPackageNotificationCustomJar customJar) {
		this.customJar = customJar;
	}

	@XmlTransient
	public boolean isFromPrincipal() {
		return fromPrincipal;
	}

	public void setFromPrincipal(boolean fromPrincipal) {
		this.fromPrincipal = fromPrincipal;
	}

	public boolean hasTags() {
		return tags != null && !tags.isEmpty();
	}

	/**
	 * Where the notification image is kept in the package content.
	 */
	public String calculateNotificationImagePath() {
		// With an id of n1 the path is notifications/n1.png; a null id yields
		// notifications/null.png through string concatenation.
		return "notifications/" + getId() + ".png";
	}

	@Override
	public int compareTo(DeliveryPackageNotification o) {
		// Ordering uses only the id, compared by CompareUtil.nullSafeCompare, so two notifications
		// with the same id compare as equal and a TreeSet keeps only one of them.
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}

	@Override
	public DeliveryPackageNotification clone() {
		// Casts the result of ModelObject.clone to this type; how deeply fields are copied is
		// decided there.
		return (DeliveryPackageNotification) super.clone();
	}
}

/*
 * Holds the popup half of a console notification for JAXB. The message is a child element; the
 * title, button label, button address and 54-pixel image path are attributes of the popup element.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The popup of a console notification; its action button opens actionURL.
 */
@XmlType(name = "console-notification-popup")
public class ConsoleNotificationPopup {

	private String title;
	private String message;
	private String actionLabel;
	private String actionURL;
	private String image54;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The message is the one field mapped as a child element, so it is the text content of a
	 * message child rather than an attribute.
	 */
	@XmlElement(name = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@XmlAttribute(name = "action-label")
	public String getActionLabel() {
		return actionLabel;
	}

	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
	}

	@XmlAttribute(name = "action-url")
	public String getActionURL() {
		return actionURL;
	}

	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
	}

	/**
	 * This is the popup's image, the 54-pixel counterpart of the alert's image-22 path.
	 */
	@XmlAttribute(name = "image-54")
	public String getImage54() {
		return image54;
	}

	public void setImage54(String image54) {
		this.image54 = image54;
	}
}

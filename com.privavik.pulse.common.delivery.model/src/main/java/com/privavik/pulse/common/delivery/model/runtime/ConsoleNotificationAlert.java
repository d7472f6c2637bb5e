package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The to-do entry of a console notification; image22 is the path of its 22-pixel image in the server runtime content.
 */
@XmlType(name = "console-notification-alert")
public class ConsoleNotificationAlert {

	private String title;
	private String subtitle;
	private String tooltip;
	private String image22;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(name = "subtitle")
	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	@XmlAttribute(name = "tooltip")
	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	@XmlAttribute(name = "image-22")
	public String getImage22() {
		return image22;
	}

	public void setImage22(String image22) {
		this.image22 = image22;
	}
}

package com.privavik.pulse.common.delivery.model.group;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A delivery group: a team of users with its own web address on the portal, an image and the
 * authentication level its portal pages ask for.
 */
@XmlRootElement(name = "delivery-group")
public class DeliveryGroup extends VersionedModelObject {

	private String name;
	private String webAddress;
	private String description;
	private String groupImage;
	private String groupImageChecksum;
	private DeliveryAuthenticationLevel authenticationLevel;
	private boolean fromPrincipal;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "web-address")
	public String getWebAddress() {
		return webAddress;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the path of the group image in the group's content, or null
	 */
	@XmlElement(name = "group-image")
	public String getGroupImage() {
		return groupImage;
	}

	public void setGroupImage(String groupImage) {
		this.groupImage = groupImage;
	}

	@XmlElement(name = "group-image-checksum")
	public String getGroupImageChecksum() {
		return groupImageChecksum;
	}

	public void setGroupImageChecksum(String groupImageChecksum) {
		this.groupImageChecksum = groupImageChecksum;
	}

	@XmlAttribute(name = "authentication-level")
	public DeliveryAuthenticationLevel getAuthenticationLevel() {
		return authenticationLevel;
	}

	public void setAuthenticationLevel(DeliveryAuthenticationLevel authenticationLevel) {
		this.authenticationLevel = authenticationLevel;
	}

	/**
	 * True for a group that a secondary package takes over from its principal package.
	 */
	@XmlTransient
	public boolean isFromPrincipal() {
		return fromPrincipal;
	}

	public void setFromPrincipal(boolean fromPrincipal) {
		this.fromPrincipal = fromPrincipal;
	}
}

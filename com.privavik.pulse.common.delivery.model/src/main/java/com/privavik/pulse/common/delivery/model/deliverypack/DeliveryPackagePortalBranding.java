package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The banner of a package's portal page: its path in the package content and its checksum.
 */
@XmlType(name = "delivery-package-portal-branding")
public class DeliveryPackagePortalBranding extends ModelObject {

	private String portalImage;
	private String portalImageChecksum;

	@XmlAttribute(name = "portal-image")
	public String getPortalImage() {
		return portalImage;
	}

	public void setPortalImage(String portalImage) {
		this.portalImage = portalImage;
	}

	@XmlAttribute(name = "portal-image-checksum")
	public String getPortalImageChecksum() {
		return portalImageChecksum;
	}

	public void setPortalImageChecksum(String portalImageChecksum) {
		this.portalImageChecksum = portalImageChecksum;
	}

	/**
	 * Forgets the portal image and its checksum; the file is removed by the caller.
	 */
	public void removeImage() {
		portalImage = null;
		portalImageChecksum = null;
	}

	/**
	 * Opens the banner image from the package content; null when no banner is set.
	 */
	public InputStream getImageStream() throws IOException {
		IContentProvider provider = getContentProvider();
		if (portalImage == null || provider == null) {
			return null;
		}
		return provider.getStream(portalImage);
	}
}

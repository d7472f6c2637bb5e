package com.privavik.pulse.common.delivery.model.license;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

/**
 * Reads the licence parameters of a pack version.
 */
public class LicenseUtil {

	public static final String LICENSE_GROUP = "license.group"; //$NON-NLS-1$
	public static final String PRODUCT_ID = "myeclipse.product.id"; //$NON-NLS-1$

	private LicenseUtil() {
	}

	/**
	 * @return the licence group whose licences cover packages built on the pack version, or null
	 */
	public static String getLicenseGroup(SoftwarePackVersion version, DeliveryPackage deliveryPackage) {
		return version == null ? null : version.getParameter(LICENSE_GROUP);
	}

	/**
	 * @return the product id that the licence activation file is asked for, or null
	 */
	public static String getProductId(SoftwarePackVersion version, DeliveryPackage deliveryPackage) {
		return version == null ? null : version.getParameter(PRODUCT_ID);
	}
}

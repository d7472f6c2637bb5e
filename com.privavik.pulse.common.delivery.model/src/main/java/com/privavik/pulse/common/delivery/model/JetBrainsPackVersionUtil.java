package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

/**
 * Tells JetBrains IDE packs, and packages built on them, from Eclipse-based ones by pack family.
 */
public final class JetBrainsPackVersionUtil {

	public static final String INTELLIJ_FAMILY = "intellij-idea"; //$NON-NLS-1$

	private JetBrainsPackVersionUtil() {
	}

	public static boolean isJetBrainsFamily(SoftwarePackVersion version) {
		return version != null && INTELLIJ_FAMILY.equals(version.getFamily());
	}

	public static boolean isJetBrainsFamily(SoftwarePackFamily family) {
		return family != null && INTELLIJ_FAMILY.equals(family.getId());
	}

	/**
	 * True when the package's primary pack is a JetBrains pack.
	 */
	public static boolean isJetBrainsPackage(DeliveryPackage deliveryPackage) {
		SoftwarePack primary = deliveryPackage == null ? null : deliveryPackage.getPrimaryPackReference();
		return primary != null && isJetBrainsFamily(primary.getLatestVersion());
	}
}

package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

public class ThirdPartyLibrarySoftwareUtil {
	/**
	 * Returns the current version's title
	 * @param iu the iu
	 * @return the current version's title for third party software, or the provided title for other IUs
	 */
	public static String getTitle (ExposedIU iu) {
		Object parent = iu.getParent();
		// Only IUs whose parent is a ThirdPartyLibraryVersion are looked up; every other IU keeps
		// its own title.
		if (parent == null || !(parent instanceof ThirdPartyLibraryVersion)) {
			return iu.getTitle();
		}
		ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion) parent;
		ThirdPartyLibrarySoftware plv = AdminConsoleRoot.getRoot().getThirdPartyLibrarySoftware(version.getId());
		if (plv == null || plv.getExposedIU() == null || plv.getExposedIU().isEmpty()) {
			return iu.getTitle(); // failsafe
		}
		
		// locate matching version
		ThirdPartyLibrarySoftwareExposedIU exposedIU = null;
		// Matches the IU's installable unit id against the current software's exposed IUs; if none
		// matches, the IU's own title is returned.
		for (ThirdPartyLibrarySoftwareExposedIU eiu : plv.getExposedIU()) {
			if (iu.getInstallableUnitId().equals(eiu.getId())) {
				exposedIU = eiu;
				break;
			}
		}
		if (exposedIU == null) return iu.getTitle();
		return exposedIU.getTitle();
	}

	/**
	 * The same title; the console has one root, the one given.
	 */
	public static String getTitle(ExposedIU iu, AdminConsoleRoot root) {
		return getTitle(iu);
	}
}

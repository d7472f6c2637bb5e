/*
 * Checks how a component's two LDAP filters affect it. The block-promote filter decides which
 * packages the component is licensed for, by licence. The exclude-from-platform filter removes it
 * from the platforms it matches. A component with no filters is expected to be licensed for any
 * package.
 */
package com.privavik.pulse.common.delivery.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponentFilter;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponentFilters;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionIncludedLicense;

import org.junit.jupiter.api.Test;

class MyEclipsePackVersionUtilTest {

	/**
	 * Wraps an LDAP filter string in a component filter object.
	 */
	private static SoftwarePackVersionComponentFilter filter(String ldap) {
		SoftwarePackVersionComponentFilter f = new SoftwarePackVersionComponentFilter();
		f.setLdap(ldap);
		return f;
	}

	@Test
	void componentFiltersLimitByLicenseAndPlatform() {
		SoftwarePackVersionComponent component = new SoftwarePackVersionComponent();
		SoftwarePackVersionComponentFilters filters = new SoftwarePackVersionComponentFilters();
		// The component is licensed only where the package's licence is "pro".
		filters.setBlockPromoteFilter(filter("(license=pro)"));
		// A match means exclusion: the component is left out on macOS and kept everywhere else.
		filters.setExcludeFromPlatformFilter(filter("(osgi.os=macosx)"));
		component.setFilters(filters);
		DeliveryPackage pro = new DeliveryPackage();
		pro.setLicense(new SoftwarePackVersionIncludedLicense("pro"));

		assertTrue(MyEclipsePackVersionUtil.isComponentLicensedFor(component, pro));
		// A package with no licence does not match (license=pro), so the component is not licensed
		// for it.
		assertFalse(MyEclipsePackVersionUtil.isComponentLicensedFor(component, new DeliveryPackage()));
		assertTrue(MyEclipsePackVersionUtil.isComponentAvailableForTargetPlatform(component, "linux"));
		assertFalse(MyEclipsePackVersionUtil.isComponentAvailableForTargetPlatform(component, "macosx"));
		// With no filters set, the component is licensed even for a package without a licence.
		assertTrue(MyEclipsePackVersionUtil.isComponentLicensedFor(new SoftwarePackVersionComponent(), new DeliveryPackage()));
	}
}

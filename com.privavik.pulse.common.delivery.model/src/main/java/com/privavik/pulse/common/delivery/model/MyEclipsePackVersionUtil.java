package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionLicenseGroup;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Filter;
import org.osgi.framework.Version;

/**
 * Rules of MyEclipse packs, read from the parameters of their versions: a unified pack (marked so,
 * or released since {@link #FIRST_UNIFIED_VERSION}) is sold in license groups and its components
 * are limited by license and platform filters.
 */
public final class MyEclipsePackVersionUtil {

	public static final String MYECLIPSE_FAMILY = "myeclipse"; //$NON-NLS-1$
	static final String UNIFIED = "unified"; //$NON-NLS-1$
	static final String SKIP_LICENSE = "skip.license"; //$NON-NLS-1$
	static final String INDIVIDUAL = "individual"; //$NON-NLS-1$
	static final String LICENSE = "license"; //$NON-NLS-1$

	private MyEclipsePackVersionUtil() {
	}

	public static boolean isMyEclipse(SoftwarePackVersion version) {
		return version != null && MYECLIPSE_FAMILY.equals(version.getFamily());
	}

	/** The versions of the pack versions seen marked as unified. */
	private static final Set<Version> UNIFIED_VERSIONS = ConcurrentHashMap.newKeySet();

	/**
	 * A unified pack version is marked so by its "unified" parameter; its version is remembered.
	 */
	public static boolean isUnified(SoftwarePackVersion version) {
		boolean unified = version != null && "true".equals(version.getParameter(UNIFIED)); //$NON-NLS-1$
		if (unified && version.getVersion() != null)
			UNIFIED_VERSIONS.add(version.getVersion());
		return unified;
	}

	/**
	 * Whether a pack version seen with this version was marked as unified.
	 */
	public static boolean isUnified(Version version) {
		return version != null && UNIFIED_VERSIONS.contains(version);
	}

	public static boolean isUnified(SoftwarePack pack) {
		return pack != null && isUnified(pack.getLatestVersion());
	}

	/**
	 * True when the package is built without choosing a license group.
	 */
	public static boolean isSkipLicense(DeliveryPackage deliveryPackage) {
		return "true".equals(primaryParameter(deliveryPackage, SKIP_LICENSE)); //$NON-NLS-1$
	}

	/**
	 * The license group of the package's primary pack that is marked individual; null when none.
	 */
	public static SoftwarePackVersionLicenseGroup getIndividualLicense(DeliveryPackage deliveryPackage) {
		SoftwarePackVersion version = primaryVersion(deliveryPackage);
		if (version != null && version.getLicenses() != null) {
			for (SoftwarePackVersionLicenseGroup group : version.getLicenses()) {
				if ("true".equals(group.getParameter(INDIVIDUAL))) { //$NON-NLS-1$
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * True when the component has no block-promote filter or the filter matches the package's
	 * license ("license" = its id).
	 */
	public static boolean isComponentLicensedFor(SoftwarePackVersionComponent component, DeliveryPackage deliveryPackage) {
		Filter filter = component.getFilters() == null || component.getFilters().getBlockPromoteFilter() == null ? null
				: component.getFilters().getBlockPromoteFilter().getLDAPFilter();
		if (filter == null) {
			return true;
		}
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		if (deliveryPackage.getLicense() != null && deliveryPackage.getLicense().getId() != null) {
			properties.put(LICENSE, deliveryPackage.getLicense().getId());
		}
		return filter.matchCase(properties);
	}

	/**
	 * True when the component has no exclude-from-platform filter or the filter does not match the
	 * os ("osgi.os").
	 */
	public static boolean isComponentAvailableForTargetPlatform(SoftwarePackVersionComponent component, String os) {
		Filter filter = component.getFilters() == null || component.getFilters().getExcludeFromPlatformFilter() == null ? null
				: component.getFilters().getExcludeFromPlatformFilter().getLDAPFilter();
		if (filter == null) {
			return true;
		}
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put("osgi.os", os); //$NON-NLS-1$
		return !filter.matchCase(properties);
	}

	private static SoftwarePackVersion primaryVersion(DeliveryPackage deliveryPackage) {
		SoftwarePack pack = deliveryPackage == null ? null : deliveryPackage.getPrimaryPackReference();
		return pack == null ? null : pack.getLatestVersion();
	}

	private static String primaryParameter(DeliveryPackage deliveryPackage, String key) {
		SoftwarePackVersion version = primaryVersion(deliveryPackage);
		return version == null ? null : version.getParameter(key);
	}
}

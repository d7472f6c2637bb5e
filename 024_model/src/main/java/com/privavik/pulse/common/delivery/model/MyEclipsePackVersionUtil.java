package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionLicenseGroup;

import java.util.Arrays;

/**
 * Rules of MyEclipse packs, read from the parameters of their versions: a unified pack is sold in
 * license groups and its components are limited by license group and platform filters.
 */
public final class MyEclipsePackVersionUtil {

	public static final String MYECLIPSE_FAMILY = "myeclipse"; //$NON-NLS-1$
	static final String UNIFIED = "unified"; //$NON-NLS-1$
	static final String SKIP_LICENSE = "skip.license"; //$NON-NLS-1$
	static final String INDIVIDUAL = "individual"; //$NON-NLS-1$
	static final String FILTER_LICENSE_GROUPS = "license.groups"; //$NON-NLS-1$
	static final String FILTER_OS = "os"; //$NON-NLS-1$

	private MyEclipsePackVersionUtil() {
	}

	public static boolean isMyEclipse(SoftwarePackVersion version) {
		return version != null && MYECLIPSE_FAMILY.equals(version.getFamily());
	}

	public static boolean isUnified(SoftwarePackVersion version) {
		return version != null && "true".equals(version.getParameter(UNIFIED)); //$NON-NLS-1$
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
	 * True when the component has no license-group filter or the filter names the package's group.
	 */
	public static boolean isComponentLicensedFor(SoftwarePackVersionComponent component, DeliveryPackage deliveryPackage) {
		String groups = filter(component, FILTER_LICENSE_GROUPS);
		if (groups == null) {
			return true;
		}
		return deliveryPackage.getLicense() != null && Arrays.asList(groups.split(",")).contains(deliveryPackage.getLicense().getId()); //$NON-NLS-1$
	}

	/**
	 * True when the component has no os filter or the filter names the given os.
	 */
	public static boolean isComponentAvailableForTargetPlatform(SoftwarePackVersionComponent component, String os) {
		String oss = filter(component, FILTER_OS);
		return oss == null || Arrays.asList(oss.split(",")).contains(os); //$NON-NLS-1$
	}

	private static String filter(SoftwarePackVersionComponent component, String key) {
		return component.getFilters() == null ? null : component.getFilters().get(key);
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

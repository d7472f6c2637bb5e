package com.privavik.pulse.common.delivery.ws;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * A limit on the 'element' that may be accessed with this authentication key.
 * This is a generic model, but is very specific to our platform. Rather than
 * type this all over the place:
 * 
 * <pre>
 * if (t.getx().x().y.y().y().y()...)
 * </pre>
 * 
 * we centralize how to articulate the restriction. 
 */
public class AuthenticationRestriction {

	/**
	 * Cached on first use; enum constants read it while they initialize.
	 */
	private static Version serverVersion;
	private String restrictType;
	private String restrictID;

	private static Version getServerVersion() {
		if (serverVersion == null) {
			serverVersion = calculateServerVersion(
					"com.privavik.pulse.server.delivery.ws",
					"com.privavik.pulse.server.delivery");
		}
		return serverVersion;
	}

	/**
	 * The pulse.build.qualifier property wins over any bundle; bundles are tried in the order
	 * given, first installed one wins.
	 */
	public static Version calculateServerVersion(String... versionIus) {
		String oldProp = System.getProperty("pulse.build.qualifier");
		if (oldProp != null)
			return Version.parseVersion(oldProp);

		try {
			// Any failure here falls through to the warning and the placeholder version.
			for (String iu : versionIus) {
				Bundle b = Platform.getBundle(iu);
				if (b != null) {
					return Version.parseVersion(b.getVersion().toString());
				}
			}
		} catch (Throwable t) {
		}

		/*
		 * For any developers who fail to properly set the -Dpulse.build.qualifier . . .
		 */
		Logger.getLogger(AuthenticationRestriction.class.getName()).log(
				Level.WARNING, "Unable to determine build either from "
						+ "pulse.build.qualifier or IU/bundles {0}",
				new Object[] { Arrays.asList(versionIus) });

		// Parses as 0.0.0 with qualifier "unknown", which sorts below any real release, so admin
		// console minimums built on it admit every client.
		return Version.parseVersion("0.0.0.unknown");
	}

	public AuthenticationRestriction() {
		this(null, null);
	}

	public AuthenticationRestriction(AuthenticationRestrictionType type) {
		this(type, null);
	}

	public AuthenticationRestriction(AuthenticationRestrictionType type,
			String restrictID) {
		setRestrictTypeEnum(type);
		setRestrictID(restrictID);
	}

	/**
	 * @return the restrictType
	 */
	@XmlAttribute
	public String getRestrictType() {
		return this.restrictType;
	}

	/**
	 * @param restrictType
	 *            the restrictType to set
	 */
	public void setRestrictType(String restrictType) {
		this.restrictType = restrictType;
	}

	/**
	 * Stored as the constant's name so the XML carries plain text.
	 */
	public void setRestrictTypeEnum(AuthenticationRestrictionType type) {
		if (type != null)
			this.restrictType = type.name();
		else
			this.restrictType = null;
	}

	@XmlTransient
	public AuthenticationRestrictionType getRestrictTypeEnum() {
		try {
			// A null type throws NullPointerException and an unrecognised name throws
			// IllegalArgumentException; both map to UNKNOWN instead of failing.
			return AuthenticationRestrictionType.valueOf(getRestrictType());
		} catch (Exception e) {
			return AuthenticationRestrictionType.UNKNOWN;
		}
	}

	/**
	 * @return the restrictID
	 */
	@XmlAttribute
	public String getRestrictID() {
		return this.restrictID;
	}

	/**
	 * @param restrictID
	 *            the restrictID to set
	 */
	public void setRestrictID(String restrictID) {
		this.restrictID = restrictID;
	}

	/**
	 * List of all method to operation restrictions for an authenticated web
	 * service key.
	 */
	public static enum AuthenticationRestrictionType {
		/**
		 * Constants are matched by name across the wire, so renaming one breaks keys that carry
		 * the old name.
		 */
		UNKNOWN, AUTHORIZE_ADMIN_CHANGE_PASSWORD, AUTHORIZE_ADMIN_CREATE, AUTHORIZE_ADMIN_DELETE, AUTHORIZE_ALERTS_RETRIEVE,

		/**
		 * With only this permission, the user can build any pack available in
		 * this repository.
		 */
		AUTHORIZE_BUILD_PACKAGE,

		/**
		 * User can commit a package built via the packager
		 */
		AUTHORIZE_COMMIT_PACKAGE,

		/**
		 * User can save static artifacts for use by multiple packages at a
		 * time.
		 */
		AUTHORIZE_COMMIT_GLOBAL,

		/**
		 * User can request the address of IU repositories available to get new
		 * source bundles into the built package.
		 */
		AUTHORIZE_DISCOVER_RCP_IUs,

		/**
		 * Allows the client to send event notifications to the platform.
		 */
		AUTHORIZE_EVENTS_RECEIVE,

		/**
		 * User can completely remove packages form the library
		 */
		AUTHORIZE_LIBRARY_DELETE,

		/**
		 * User can upload packages to the library
		 */
		AUTHORIZE_LIBRARY_IMPORT,

		/**
		 * User can download the build time for a license package
		 */
		AUTHORIZE_LICENSE_BUILD_TIME_RETRIEVAL,

		/**
		 * User can completely remove a packages form the library
		 */
		AUTHORIZE_LICENSE_DELETE,

		/**
		 * User can upload the packaged license
		 */
		AUTHORIZE_LICENSE_IMPORT,

		/**
		 * Revoke a license package
		 */
		AUTHORIZE_LICENSE_REVOKE,

		/**
		 * Remove existing packages from a delivery by product
		 */
		AUTHORIZE_PACK_DELETE, AUTHORIZE_RECEIVE_METADIR,

		/**
		 * User can upload a new file to the library
		 */
		AUTHORIZE_FILE_UPLOAD,

		/**
		 * User can add packages to the package snapshot
		 */
		AUTHORIZE_PACKAGE_SNAPSHOT_ADD,

		/**
		 * User can remove packages from the package snapshot
		 */
		AUTHORIZE_PACKAGE_SNAPSHOT_REMOVE,

		/**
		 * User can notify the client that a new update is available for a
		 * package
		 */
		AUTHORIZE_PACKAGE_PUSH_NOTIFICATIONS_LIVE,

		AUTHORIZE_UPLOAD_KEYSTORE, AUTHORIZE_REQUEST_API_TOKEN, AUTHORIZE_API_USAGE, AUTHORIZE_SIGNING_SERVICE, AUTHORIZE_SDC_SUCCESS, AUTHORIZE_PUT_SETTINGS,
		/**
		 * User can build packages.
		 */
		AUTHORIZE_PACK_BUILD,
		/**
		 * User can install packages.
		 */
		AUTHORIZE_PACK_INSTALL,
		/**
		 * User can uninstall packages.
		 */
		AUTHORIZE_PACK_UNINSTALL;

		/**
		 * Read-only after construction, so each constant's minimums are fixed once the enum loads.
		 */
		private final Map<KnownClient, Version> minimumVersions;

		/**
		 * Admin console clients need at least the server version; package
		 * admin clients have no minimum.
		 */
		private AuthenticationRestrictionType() {
			// Admin console clients need at least the server version as seen when the enum loads;
			// package admin clients accept any version, since every version is at least the empty
			// version.
			this(getServerVersion(), Version.emptyVersion);
		}

		private AuthenticationRestrictionType(Version adminConsoleVersion,
				Version packageAdminVersion) {
			Map<KnownClient, Version> map = new HashMap<KnownClient, Version>();
			map.put(KnownClient.ADMIN_CONSOLE, adminConsoleVersion);
			map.put(KnownClient.PACKAGE_ADMIN, packageAdminVersion);
			this.minimumVersions = Collections.unmodifiableMap(map);
		}

		public Version getMinimumVersion(KnownClient clientKey) {
			Version version = minimumVersions.get(clientKey);
			// Only reachable for a client not in the map; the empty version then lets every client
			// pass.
			if (version == null) {
				Logger.getLogger(AuthenticationRestriction.class.getName())
						.log(Level.WARNING,
								"Unable to determine minimum version for {0}; using Version.emptyVersion",
								new Object[] { clientKey });
				return Version.emptyVersion;
			}
			return version;
		}

	}
}

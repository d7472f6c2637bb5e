package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledWSType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * Where the sites of packs, libraries and the runtime are found: once as end users reach them
 * (online installs and upgrades), once as resolution and building reach them. Also the server
 * addresses that built installers are given.
 */
public interface IMirrorURIProvider {
	URI getPackUriForOnlineInstallsAndUpgrades(SoftwarePackVersion packVersion) throws URISyntaxException;

	URI getPackUriForResolutionAndBuild(SoftwarePackVersion packVersion) throws URISyntaxException;

	URI getLibraryUriForOnlineInstallsAndUpgrades(ThirdPartyLibraryVersion libraryVersion) throws URISyntaxException;

	URI getLibraryUriForResolutionAndBuild(ThirdPartyLibraryVersion libraryVersion) throws URISyntaxException;

	URI getRuntimeUriForOnlineInstallsAndUpgrades() throws URISyntaxException;

	URI getRuntimeUriForResolutionAndBuild() throws URISyntaxException;

	URI getPopularSoftwareUriForOnlineInstallsAndUpgrades(SoftwarePackVersion packVersion, LocalUpdateSite site) throws URISyntaxException;

	URI getPopularSoftwareUriForResolutionAndBuild(SoftwarePackVersion packVersion, LocalUpdateSite site) throws URISyntaxException;

	URI getRuntimeDependenciesUriForOnlineInstallsAndUpgrades(String version) throws URISyntaxException;

	URI getRuntimeDependenciesUriForResolutionAndBuild(String version, boolean isMainVersion) throws URISyntaxException;

	String getSiteInstallerUri();

	String getPackageUri();

	Map<BundledWSType, String> getBundledMappings();

	String getInstallerHealthCheckURI();

	/**
	 * @return the Eclipse release that the bundle versions belong to, or null
	 */
	String determineEclipseFromBundle(Version eclipseMain, Version platform, Version jdtVersion);

	String getRegisterInstallerUri();
}

/*
 * Supplies the locations an installer build uses to reach packs, libraries, the runtime and
 * service endpoints, all taken from DeliveryURLService base URLs. Download content comes from the
 * DLSITE base, keyed by a pack or library id or by "runtime", with the version appended as a path
 * segment. Service endpoints come from the DLADMIN, WSEND and WSADMIN bases. Each
 * ForResolutionAndBuild method returns the same URI as its ForOnlineInstallsAndUpgrades
 * counterpart. The class keeps no state and asks the DeliveryURLService singleton again on every
 * call.
 */
package com.privavik.pulse.tools.delivery.admin.jobs.testing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.EclipseVersion;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledWSType;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Version;

public class ClientMirrorURIProvider implements IMirrorURIProvider {

    /**
     * Example: if the DLSITE base for the pack id is B and the version prints as 1.2.0, the result
     * is B/1.2.0. A string that cannot be parsed raises URISyntaxException.
     */
    @Override
    public URI getPackUriForOnlineInstallsAndUpgrades(SoftwarePackVersion packVersion) throws URISyntaxException {
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, packVersion.getId());
        return URIUtil.fromString(baseURI+"/"+packVersion.getVersion());
    }

    @Override
    public URI getPackUriForResolutionAndBuild(SoftwarePackVersion packVersion) throws URISyntaxException {
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, packVersion.getId());
        return URIUtil.fromString(baseURI+"/"+packVersion.getVersion());
    }

    @Override
    public URI getLibraryUriForOnlineInstallsAndUpgrades(ThirdPartyLibraryVersion libraryVersion) throws URISyntaxException {
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, libraryVersion.getId());
        return URIUtil.fromString(baseURI+"/"+libraryVersion.getVersion());
    }

    @Override
    public URI getLibraryUriForResolutionAndBuild(ThirdPartyLibraryVersion libraryVersion) throws URISyntaxException {
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, libraryVersion.getId());
        return URIUtil.fromString(baseURI+"/"+libraryVersion.getVersion());
    }

    @Override
    public URI getRuntimeUriForOnlineInstallsAndUpgrades() throws URISyntaxException {
        // The runtime site is the DLSITE base for "runtime" with nothing appended.
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, "runtime");
        return URIUtil.fromString(baseURI);
    }

    @Override
    public URI getRuntimeUriForResolutionAndBuild() throws URISyntaxException {
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, "runtime");
        return URIUtil.fromString(baseURI);
    }

    @Override
    public URI getPopularSoftwareUriForOnlineInstallsAndUpgrades(SoftwarePackVersion packVersion, LocalUpdateSite site)
            throws URISyntaxException {
        // Adds the local update site's path after the version: base B, version 1.2.0 and site path
        // p give B/1.2.0/p.
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, packVersion.getId());
        return URIUtil.fromString(baseURI+"/"+packVersion.getVersion()+"/"+site.getPath());
    }

    @Override
    public URI getPopularSoftwareUriForResolutionAndBuild(SoftwarePackVersion packVersion, LocalUpdateSite site)
            throws URISyntaxException {
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, packVersion.getId());
        return URIUtil.fromString(baseURI+"/"+packVersion.getVersion()+"/"+site.getPath());
    }

    @Override
    public URI getRuntimeDependenciesUriForOnlineInstallsAndUpgrades(String version) throws URISyntaxException {
        // The version gets a "v" prefix: "4.7" becomes B/v4.7.
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, "runtime");
        return URIUtil.fromString(baseURI+"/v"+version);        
    }

    @Override
    public URI getRuntimeDependenciesUriForResolutionAndBuild(String version, boolean isMainVersion) throws URISyntaxException {
        // The isMainVersion flag has no effect here; the result equals the online-install variant.
        String baseURI = DeliveryURLService.getInstance().getURLTo(WSType.DLSITE, "runtime");
        return URIUtil.fromString(baseURI+"/v"+version);
    }


    @Override
    public String getSiteInstallerUri() {
        // The endpoint methods return plain strings, so no URI parsing or URISyntaxException
        // occurs in them.
        return DeliveryURLService.getInstance().getURLTo(WSType.DLADMIN, "site/installer");
    }

    @Override
    public String getPackageUri() {
        return DeliveryURLService.getInstance().getURLTo(WSType.WSEND, "package");
    }

    @Override
    public Map<BundledWSType, String> getBundledMappings() {
        // The whole mapping table comes straight from the URL service.
        return DeliveryURLService.getInstance().getBundledMappings();
    }

    @Override
    public String getInstallerHealthCheckURI() {
        return DeliveryURLService.getInstance().getURLTo(WSType.WSEND, "installer/ping");
    }

    @Override
    public String determineEclipseFromBundle(Version eclipseMain, Version platform, Version jdtVersion) {
        // The server runtime in AdminConsoleRoot matches the bundle versions to a known Eclipse
        // release.
        EclipseVersion version = AdminConsoleRoot.getRoot().getServerRuntime().getEclipseVersionFor(eclipseMain, platform, jdtVersion);
        if(version == null) {
        	// With no match, the result falls back to the first three parts of eclipseMain; for
        	// example, 4.7.3.qualifier gives "4.7.3", with a warning logged. If eclipseMain is
        	// also null, the result is null.
        	if(eclipseMain != null) {
	        	DeliveryLog.io().log(Level.WARNING, "Unable to match versions (" + eclipseMain + " / " + platform + ") to a corresponding Eclipse version; infering version though corresponding runtime site may be unavailable later");
	        	return eclipseMain.getMajor() + "." + eclipseMain.getMinor() + "." + eclipseMain.getMicro(); 
        	}
        	return null;
        }
        return version.getEclipseVersion().toString();
    }

	@Override
    public String getRegisterInstallerUri() {
        // The registration endpoint uses the WSADMIN base, unlike the WSEND health-check and
        // package endpoints.
        return DeliveryURLService.getInstance().getURLTo(WSType.WSADMIN, "installer/register");
    }

}

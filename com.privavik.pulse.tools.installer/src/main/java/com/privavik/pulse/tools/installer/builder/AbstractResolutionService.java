/*
 * Keeps a build request and shared builder content for subclasses and supplies two groups of
 * helpers. The instance methods register a temporary p2 profile under an id not yet in the
 * registry, with properties that point both the install folder and the cache at the same
 * directory. The static methods resolve source URIs for the installers, the client, client support
 * and the Eclipse site. Each reads a JVM system property first where one is checked, then the
 * delegating property service, and applies hostname replacement only to the service's result.
 * getInstallerSrcVersion builds on the installers URI to read a release file through the
 * communications layer.
 */
package com.privavik.pulse.tools.installer.builder;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

public abstract class AbstractResolutionService {
	
	protected BuildRequest request;
	protected AbstractInstallerBuilder.CommonContent content;
	
	protected AbstractResolutionService( BuildRequest request, AbstractInstallerBuilder.CommonContent content ) {
		this.request = request;
		this.content = content;
	}

	/**
	 * The cache and install folder share one path, and pulse.profile is false. The returned map is
	 * a fresh HashMap that callers extend, as createTemporaryProfile does with environments.
	 */
	protected Map<String, String> createBaseProfileProperties(File installFolder){
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("org.eclipse.equinox.p2.installFolder", installFolder.getAbsolutePath());
		properties.put("org.eclipse.equinox.p2.nl", "en_US");
		properties.put("org.eclipse.update.install.features", "true");
		properties.put("org.eclipse.equinox.p2.cache", installFolder.getAbsolutePath());
		properties.put("org.eclipse.equinox.p2.roaming", "false");
		properties.put("org.eclipse.equinox.p2.description", "test profile for building installer");
		properties.put("pulse.profile", "false");
		return properties;
	}
	
	/**
	 * Finds the first temp-N id the registry does not hold, then appends a signed random int
	 * seeded from the clock, giving an id such as temp-0- followed by that number. The
	 * environments string goes into the profile properties unchanged.
	 */
	protected IProfile createTemporaryProfile( File installFolder, String environments ) throws ProvisionException {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		int index = 0;
		String profileId = "temp-" + index;
		while (registry.getProfile(profileId) != null) {
			index++;
			profileId = "temp-" + index;
		}
		
		Random rng = new Random(System.currentTimeMillis());
		profileId = "temp-" + index + "-" + rng.nextInt();
		
		Map<String, String> properties = createBaseProfileProperties(installFolder);
		properties.put("org.eclipse.equinox.p2.environments", environments);
		return registry.addProfile(profileId, properties);				
	}	
	
	//utility methods that help get various contextes
	public static URI getInstallersSrcURI() throws URISyntaxException {
		// A system property value is parsed and returned without hostname replacement. Otherwise
		// the property service is asked with a system override scope and no default, so an unset
		// value throws IllegalStateException.
		String srcRoot = System.getProperty("com.privavik.oneinstall.installers.src.uri");
		if (srcRoot != null)
			return URIUtil.fromString(srcRoot);

		DelegatingPropertyService svc = DelegatingPropertyService.getInstance();
		URI root = svc.getURIProperty("com.privavik.oneinstall.installers.src.uri",
				new SystemOverrideScope(), null);
		if (root == null) {
			throw new IllegalStateException("com.privavik.oneinstall.installers.src.uri must be set");
		}

		root = HostnameReplacementServices.replaceHostnameIfNeeded(root);
		return root;
	}

	public static URI getClientSrcURI() throws URISyntaxException {
		// Uses the same lookup order as the installers URI, but the property service gets a
		// built-in download address as its default. The null check still covers a null result from
		// the service.
		String srcRoot = System.getProperty("com.privavik.oneinstall.client.src.uri");
		if (srcRoot != null)
			return URIUtil.fromString(srcRoot);

		DelegatingPropertyService svc = DelegatingPropertyService.getInstance();
		URI root = svc.getURIProperty("com.privavik.oneinstall.client.src.uri",
				new SystemOverrideScope(), URIUtil
						.fromString("http://downloads.installer-host.example/downloads/products/pulse/client25"));
		if (root == null) {
			throw new IllegalStateException("com.privavik.oneinstall.client.src.uri must be set");
		}
	
		root = HostnameReplacementServices.replaceHostnameIfNeeded(root);
		return root;
	}

	public static URI getClientSupportSrcURI() throws URISyntaxException {
		// Uses the same order again, with the support subfolder of the client download address as
		// the default.
		String srcRoot = System.getProperty("com.privavik.oneinstall.client.support.src.uri");
		if (srcRoot != null)
			return URIUtil.fromString(srcRoot);

		DelegatingPropertyService svc = DelegatingPropertyService.getInstance();
		URI root = svc
				.getURIProperty("com.privavik.oneinstall.client.support.src.uri",
						new SystemOverrideScope(),
						URIUtil.fromString("http://downloads.installer-host.example/downloads/products/pulse/client25/support"));
		if (root == null) {
			throw new IllegalStateException("com.privavik.oneinstall.client.support.src.uri must be set");
		}
	
		root = HostnameReplacementServices.replaceHostnameIfNeeded(root);
		return root;
	}
	
	public static URI getEclipse36Site() throws URISyntaxException {
		// Has no system property shortcut: only the property service is read, with no default, so
		// an unset value throws IllegalStateException.
		DelegatingPropertyService svc = DelegatingPropertyService.getInstance();
		URI site = svc.getURIProperty("com.privavik.oneinstall.eclipse.src.uri",
				new SystemOverrideScope(), null);
		if (site == null) {
			throw new IllegalStateException("com.privavik.oneinstall.eclipse.src.uri must be set");
		}

		site = HostnameReplacementServices.replaceHostnameIfNeeded(site);
		return site;
	}

	/**
	 * Appends pulse-release.txt to the normalized installers URI, loads it as a properties file
	 * and returns pulse.build.qualifier. When that key is absent, the version of the installer
	 * tool bundle is returned instead. Any exception from fetching or loading propagates to the
	 * caller.
	 */
	public static String getInstallerSrcVersion() throws Exception {
		URI releaseInfoURI = URIUtil.append(
				PulseURIUtil.normalize(getInstallersSrcURI()),
				"pulse-release.txt");

		Properties p = new Properties();
		p.load(CommunicationsServices.getContents(releaseInfoURI, null,
				new NullProgressMonitor()));
		String version = p.getProperty("pulse.build.qualifier");
		if (version == null) {
			// use builder's version
			version = PulseBuild.getVersion(new String[] {"com.privavik.pulse.tools.installer"}).toString();
		}
		return version;
	}
	
	
}

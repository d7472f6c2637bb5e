/*
 * Declares the callbacks a settings source supplies to an installer build: custom content written
 * into an artifacts folder, an external artifacts location, installable units and URIs looked up
 * by portal URL, whether standard unit artifacts are included, extra properties, and a request for
 * registering the built installer under a release folder and version.
 */
package com.privavik.pulse.tools.installer.actions;

import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse2.client.properties.Property;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.maynstall.client.core.IMaynstallRequest;

public interface ISettingsContentProvider {

	/** Contribute custom content to the build. */
	public void contributeContent(File artifactsFld) throws Exception;

	public File getExternalArtifactsBin();

	public Collection<IInstallableUnit> getBundleIUs(String portalURL);

	public URI[] getBundleURIs(String portalURL);

	public boolean includeStandardIUArtifacts();

	/** Contribute additional properties to the build. */
	public void contributeProperties(Map<String, Property<?>> props);

	public IMaynstallRequest prepareRegisterInstallerRequest(BuildRequest installerRequest, File releaseFld, String version);
}

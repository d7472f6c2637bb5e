package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * The p2 profile of the package, named by its GUID, in the package's agent: unless set, the one
 * there, else a new one for the installation folder (which is also the artifact cache, so binary
 * artifacts land in its binary folder) and the package's platform.
 */
public class ProfileP2ContextImpl extends TypedContext implements IProfileP2Context {

	private static final String PROFILE = "profile";

	public synchronized IProfile getProfile() {
		IProfile profile = (IProfile) data.getData(PROFILE);
		if (profile == null) {
			IProvisioningAgent agent = contexts.getContext(IDeliveryPackageP2AgentContext.class).getAgent();
			BundledDeliveryPackage deliveryPackage = contexts.getContext(IDeliveryPackageMetaContext.class).getPackage();
			IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
			profile = registry.getProfile(deliveryPackage.getGUID());
			if (profile != null && profile.getProperty(IProfile.PROP_INSTALL_FOLDER) == null) {
				// what p2 shows of a profile that another process (a running install) holds locked
				throw new IllegalStateException("The profile " + deliveryPackage.getGUID() + " is in use by another install");
			}
			if (profile == null) {
				File folder = contexts.getContext(IDeliveryPackageInstallationFolderContext.class).getFolder();
				IDeliveryPackageVersionArchitectureContext.Architecture architecture = contexts.getContext(
						IDeliveryPackageVersionArchitectureContext.class).getArchitecture();
				Map<String, String> properties = new HashMap<String, String>();
				properties.put(IProfile.PROP_INSTALL_FOLDER, folder.getAbsolutePath());
				properties.put(IProfile.PROP_CACHE, folder.getAbsolutePath());
				properties.put(IProfile.PROP_ROAMING, "false");
				properties.put(IProfile.PROP_ENVIRONMENTS, "osgi.os=" + architecture.getOs() + ",osgi.ws=" + architecture.getWs()
						+ ",osgi.arch=" + architecture.getArch());
				if (!deliveryPackage.getVersions().isEmpty() && !deliveryPackage.getVersions().get(0).getSoftware().isEmpty()) {
					properties.put(IProfile.PROP_NAME, deliveryPackage.getVersions().get(0).getSoftware().get(0).getTitle());
				}
				try {
					profile = registry.addProfile(deliveryPackage.getGUID(), properties);
				} catch (ProvisionException e) {
					throw new IllegalStateException("Unable to create the profile of " + deliveryPackage.getGUID(), e);
				}
			}
			setProfile(profile);
		}
		return profile;
	}

	public void setProfile(IProfile profile) {
		data.setData(PROFILE, profile);
	}
}

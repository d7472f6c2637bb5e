/*
 * Gives the package a p2 provisioning agent whose data lives in the p2 subfolder of the folder
 * that IDeliveryPackageInstallationFolderContext reports. The agent is built on first request from
 * the OSGi agent provider service and kept in the context data, so later calls, or an agent stored
 * through setAgent, are returned as they are.
 */
package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.TypedContext;

import java.io.File;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The p2 agent of the package: its data (profile registry, repositories) is the p2 folder of the
 * package's installation folder.
 */
public class DeliveryPackageP2AgentContextImpl extends TypedContext implements IDeliveryPackageP2AgentContext {

	private static final String AGENT = "agent";

	/**
	 * Synchronized so that concurrent first calls build a single agent; the folder must be known
	 * by then, else IllegalStateException is thrown.
	 */
	public synchronized IProvisioningAgent getAgent() {
		IProvisioningAgent agent = (IProvisioningAgent) data.getData(AGENT);
		if (agent == null) {
			File folder = contexts.getContext(IDeliveryPackageInstallationFolderContext.class).getFolder();
			if (folder == null) {
				throw new IllegalStateException("The package has no installation folder");
			}
			BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
			ServiceReference<IProvisioningAgentProvider> reference = bundleContext.getServiceReference(IProvisioningAgentProvider.class);
			if (reference == null) {
				throw new IllegalStateException("No p2 agent provider is running");
			}
			try {
				agent = bundleContext.getService(reference).createAgent(new File(folder, "p2").toURI());
			} catch (ProvisionException e) {
				throw new IllegalStateException("Unable to create the p2 agent of " + folder, e);
			} finally {
				// Releases the provider service whether or not creation succeeded; only the agent
				// it made is kept.
				bundleContext.ungetService(reference);
			}
			setAgent(agent);
		}
		return agent;
	}

	public void setAgent(IProvisioningAgent agent) {
		data.setData(AGENT, agent);
	}
}

package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * The p2 agent that installs the package.
 */
public interface IDeliveryPackageP2AgentContext extends ITypedContext {

	IProvisioningAgent getAgent();

	void setAgent(IProvisioningAgent agent);
}

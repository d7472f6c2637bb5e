/*
 * Runs the shared delivery install against the upgrade operands from
 * IProfileUpgradeOperandsContext, with launch-configuration processing in the afterInstall slot.
 * On failure it shows a configured text instead of the raw status message.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.processor.offline.perform.UpdateProfileKeys;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Upgrades an installed delivery package with the upgrade operands.
 */
@ContextConsumer(IProfileUpgradeOperandsContext.class)
@ConfigurationConsumer(UpdateProfileKeys.class)
public abstract class DeliveryUpgradePackageProcessor extends AbstractDeliveryP2EngineInstall {

	/**
	 * Adapts the launch configuration of the upgraded package.
	 */
	protected abstract void processLaunchConfiguration(IProfile profile) throws CoreException;

	@Override
	protected Operand[] getOperands() {
		// Whatever array the context holds is passed straight to the p2 engine.
		return getContextProvider().getContext(IProfileUpgradeOperandsContext.class).getOperands();
	}

	@Override
	protected void afterInstall(IProfile profile) throws CoreException {
		// Called after the launcher settings and before config.ini is written, so the profile here
		// is the one read back after the engine ran.
		processLaunchConfiguration(profile);
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// The description comes from UpdateProfileKeys.ERROR_DESCRIPTION in the configuration.
		// Returning true keeps the superclass from replacing it with the status message.
		errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
				UpdateProfileKeys.ERROR_DESCRIPTION));
		return true;
	}
}

/*
 * Undoes the admin tool's login-item registration as one step of a processor sequence. It reads
 * the install folder and configuration from the context provider, rebuilds the identity that
 * registration used on the running OS, and passes it to the platform services only when they
 * support auto start. It does not check the RCP context's auto-start flag, so removal is tried
 * whether or not registration happened. It always returns the next sequence step.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Removes the login item with the same arguments the auto start processor used: the bundle id and
 * bundle path on macOS, elsewhere null and the executable's path (.exe on Windows).
 */
@ContextConsumer({

IInstallerDataSourceContext.class, IDeliveryAdminToolContext.class,
		IConfigurationContext.class, IUndoInstallContext.class,
		IInstallerWarningContext.class, IInstallerInstanceContext.class })
@ConfigurationConsumer({ DeliveryAdminToolKeys.class,
		DeliveryAdminRCPToolKeys.class })
public class DeliveryAdminRCPRemoveLoginItem extends
		ProcessorWithFatalErrorHandling {

	protected boolean describeError(IStatus error,
			IUnexpectedErrorContext dialogContext) {
		return false;
	}

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// Any exception is logged as a warning and the sequence continues, so a failed removal
		// never stops the run. The autostart properties file is not touched here.
		try {
			IDeliveryAdminToolContext adminTool = getContextProvider()
					.getContext(IDeliveryAdminToolContext.class);
			IConfigurationContext configuration = getContextProvider()
					.getContext(IConfigurationContext.class);

			File installFolder = adminTool.getInstallFolder();

			// This OS branch must match the one in the auto start processor, because the item is
			// keyed differently on macOS than elsewhere.
			if ("macosx".equals(Platform.getOS())) {
				IPlatformServices services = PlatformServices.getInstance();
				if (services instanceof IAutoStartPlatformServices) {
					// UnsatisfiedLinkError is an Error rather than an Exception, so the outer
					// catch would not see it. This inner catch logs it and lets the step finish.
					try {
						((IAutoStartPlatformServices) services).removeLoginItem(
								configuration
										.get(DeliveryAdminRCPToolKeys.ADMIN_TOOL_RCP_APP_BUNDLE_ID),
								installFolder.getAbsolutePath());
					} catch (UnsatisfiedLinkError e) {
						Logger.getLogger(getClass().getName()).log(
								Level.WARNING,
								"Only 32 bit is supported for auto start");
					}
				}
			} else {
				// The executable name is read only on this branch, because on macOS the item is
				// identified by the bundle id and folder instead.
				String exeName = configuration
						.get(DeliveryAdminToolKeys.ADMIN_TOOL_EXE_NAME);

				// Example: exe name "admin" under install folder C:\t on Windows gives
				// C:\t\admin.exe. On Linux it gives <install>/admin with no suffix.
				File adminToolExe = new File(installFolder, exeName
						+ ("win32".equals(Platform.getOS()) ? ".exe" : ""));

				IPlatformServices services = PlatformServices.getInstance();
				// If the platform services lack auto-start support, nothing is removed and no
				// warning is logged.
				if (services instanceof IAutoStartPlatformServices) {
					((IAutoStartPlatformServices) services).removeLoginItem(
							null, adminToolExe.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					"Unable to remove login item", e);
		}
		return SequenceResult.createNext();
	}
}

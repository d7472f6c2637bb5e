/*
 * Registers the admin tool to start at user login when the RCP context asks for it. Otherwise the
 * step passes straight to the next one. On macOS the login item is added by bundle id and install
 * folder. Elsewhere it points at the tool executable, with .exe on Windows. In both cases a
 * properties file is written in the tool's configuration folder, recording the auto-start flag and
 * the same target path.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolRCPContext;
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
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer({

IInstallerDataSourceContext.class, IDeliveryAdminToolContext.class,
		IConfigurationContext.class, IUndoInstallContext.class,
		IInstallerWarningContext.class, IInstallerInstanceContext.class,
		IDeliveryAdminToolRCPContext.class })
@ConfigurationConsumer({ DeliveryAdminToolKeys.class,
		DeliveryAdminRCPToolKeys.class })
public class DeliveryAdminRCPAutoStartProcessor extends
		ProcessorWithFatalErrorHandling {

	// Returns false for every error status.
	protected boolean describeError(IStatus error,
			IUnexpectedErrorContext dialogContext) {
		return false;
	}

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IDeliveryAdminToolRCPContext rcpContext = getContextProvider()
				.getContext(IDeliveryAdminToolRCPContext.class);
		// When auto-start is off, nothing is registered and no file is written.
		if (!rcpContext.shouldAutoStart()) {
			return SequenceResult.createNext();
		}

		IDeliveryAdminToolContext adminTool = getContextProvider()
				.getContext(IDeliveryAdminToolContext.class);
		IConfigurationContext configuration = getContextProvider()
				.getContext(IConfigurationContext.class);
		File installFolder = adminTool.getInstallFolder();
		String exeName = configuration
				.get(DeliveryAdminToolKeys.ADMIN_TOOL_EXE_NAME);

		if ("macosx".equals(Platform.getOS())) {
			IPlatformServices services = PlatformServices.getInstance();
			if (services instanceof IAutoStartPlatformServices) {
				// An UnsatisfiedLinkError from the native login-item call is logged as a warning
				// and processing continues, so the autostart file below is still written.
				try {
					((IAutoStartPlatformServices) services).addLoginItem(
							configuration
									.get(DeliveryAdminRCPToolKeys.ADMIN_TOOL_RCP_APP_BUNDLE_ID),
							installFolder.getAbsolutePath());
				} catch (UnsatisfiedLinkError e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING,
							"Only 32 bit is supported for auto start");
				}
			}
		} else {
			// Other platforms register the executable path with a null bundle id; here no error is
			// caught, so a failure ends this step.
			File adminToolExe = new File(installFolder, exeName
					+ ("win32".equals(Platform.getOS()) ? ".exe" : ""));

			IPlatformServices services = PlatformServices.getInstance();
			if (services instanceof IAutoStartPlatformServices) {
				((IAutoStartPlatformServices) services).addLoginItem(null,
						adminToolExe.getAbsolutePath());
			}
		}

		// On macOS the configuration folder lives under Contents/AdminTool inside the installed
		// bundle.
		File configFolder = installFolder;
		if ("macosx".equals(Platform.getOS())) {
			configFolder = new File(configFolder, "Contents/AdminTool");
		}
		File autostartFolder = new File(configFolder,
				"configuration/com.privavik.deliverycenter.autostart");
		autostartFolder.mkdirs();
		File autostartFile = new File(autostartFolder, "autostart");

		Properties autostart = new Properties();
		FileOutputStream fos = new FileOutputStream(autostartFile);
		try {
			autostart.put("com.privavik.deliverycenter.autostart", "true");
			// The stored path matches the login item target: the install folder on macOS,
			// otherwise the executable path with .exe on Windows.
			autostart
					.put("com.privavik.deliverycenter.autostart.path",
							"macosx".equals(Platform.getOS()) ? installFolder
									.getAbsolutePath() : new File(installFolder,
									exeName
											+ ("win32"
													.equals(Platform.getOS()) ? ".exe"
													: "")).getAbsolutePath());
			autostart.store(fos, "Example Vendor, SDC");
		} finally {
			fos.close();
		}

		// Reached both after writing the file and, above, when auto-start is off.
		return SequenceResult.createNext();
	}
}

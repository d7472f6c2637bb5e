/*
 * Decides whether an existing admin-tool installation needs upgrading by jumping to either
 * "up-to-date" or "upgradeable". It reads the first line of version.txt in the install folder held
 * by the admin-tool context and compares it with the configured internal version. A missing file,
 * an unreadable file or a version that fails to parse all lead to "upgradeable", with a warning
 * logged for the last two cases.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

@ProcessorOn(required = { "up-to-date", "upgradeable" })
@ContextConsumer({ IDeliveryAdminToolContext.class,
		IConfigurationContext.class })
@ConfigurationConsumer(DeliveryAdminToolKeys.class)
public class DeliveryCheckAdminToolInstallOptionsProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext errorContext) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IDeliveryAdminToolContext context = getContextProvider().getContext(
				IDeliveryAdminToolContext.class);
		File installFolder = context.getInstallFolder();
		File versionFile = new File(installFolder, "version.txt");
		// No version file means nothing recorded to compare, so the tool is installed over.
		if (!versionFile.exists()) {
			return createJumpResult("upgradeable");
		}
		try {
			BufferedReader reader = new BufferedReader(
					new FileReader(versionFile));
			try {
				String s = reader.readLine();
				Version schedulerVersion = new Version(s);
				IConfigurationContext config = getContextProvider().getContext(
						IConfigurationContext.class);
				Version packageVersion = new Version(
						config.get(DeliveryAdminToolKeys.ADMIN_TOOL_INTERNAL_VERSION));
				// E.g. installed "1.2.0" with package "1.3.0" gives compareTo > 0, so upgradeable;
				// equal or older gives up-to-date, except that an installed string with no dot
				// such as "5" always counts as upgradeable.
				if (packageVersion.compareTo(schedulerVersion) > 0
						|| s.indexOf('.') == -1) {
					return createJumpResult("upgradeable");
				} else {
					return createJumpResult("up-to-date");
				}
			} finally {
				// Closing in finally releases the file even when parsing or comparison throws.
				reader.close();
			}
		} catch (Exception e) {
			// Catches failures from reading the file and from parsing either version, including
			// the configured one.
			InstallLog.io()
					.log(Level.WARNING,
							"Unable to determine existing version; considering upgradeable",
							e);
			return createJumpResult("upgradeable");
		}
	}
}

/*
 * Prints the outcome of an unattended run to standard output and then runs the module's common
 * processors. It reads labels and the result code and message from the configuration context, the
 * result file path from the unattended settings, collected errors from the error context, and the
 * support bundle from the support bundle context. Each is written as a label, a space and a value.
 * The result file, error and support bundle lines appear only when that data exists, and the
 * module returns next in every case.
 */
package com.privavik.pulse.installer.module.cli.message;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

@CloseWithoutCancel
@ContainerConsumer(IContainer.class)
@ContextConsumer({ IConfigurationContext.class, IUnattendedSettingsContext.class, IUnexpectedErrorContext.class })
@ContextProvider(ISupportBundleContext.class)
@ConfigurationConsumer(UnattendedConsoleDisplayResultKeys.class)
public class UnattendedConsoleDisplayResultModule extends Module {

	@Override
	public SequenceResult run(RunDirection runDirection) {
		IConfigurationContext config = getContextProvider()
				.getContext(IConfigurationContext.class);

		// The message prints alone; each later pair of prints forms one line, so a code label with
		// a result code of 3 prints as the label, a space and 3.
		System.out.println(config.get(UnattendedConsoleDisplayResultKeys.MESSAGE));
		System.out.print(config.get(UnattendedConsoleDisplayResultKeys.CODE));
		System.out.print(" ");
		System.out.println(config.get(UnattendedConsoleDisplayResultKeys.UNATTENDED_RESULT_CODE));
		System.out.print(config.get(UnattendedConsoleDisplayResultKeys.DESCRIPTION));
		System.out.print(" ");
		System.out.println(config.get(UnattendedConsoleDisplayResultKeys.UNATTENDED_RESULT_MESSAGE));
		
		IUnattendedSettingsContext unattendedCtx = getContextProvider()
				.getContext(IUnattendedSettingsContext.class);
		String resultFile = unattendedCtx.getSetting("result.file");
		// An empty setting is treated like a missing one: no location line is printed and only a
		// warning is logged.
		if (resultFile != null && resultFile.length() != 0) {
			System.out.print(config.get(UnattendedConsoleDisplayResultKeys.RESULT_FILE_LOCATION));
			System.out.print(" ");
			System.out.println(resultFile);
		} else {
			InstallLog.sequence().warning(
					"result.file was not specified in the unattended file, no result file will be created.");
		}

		IUnexpectedErrorContext errorContext = getContextProvider()
				.getContext(IUnexpectedErrorContext.class);
		// The list is logged once as a whole at SEVERE, then each status message is printed on its
		// own line after the error label.
		if (errorContext.getErrors() != null && !errorContext.getErrors().isEmpty()) {
			List<IStatus> statuss = errorContext.getErrors();
			InstallLog.sequence().log(Level.SEVERE, "Unable to complete the requested operation: {0}",
					statuss);
			for (IStatus status : statuss) {
				System.out.print(config.get(UnattendedConsoleDisplayResultKeys.ERROR));
				System.out.print(" ");
				System.out.println(status.getMessage());
			}
		}

		ISupportBundleContext supportBundleContext = getContextProvider()
				.getContext(ISupportBundleContext.class);
		File supportBundle = supportBundleContext.getSupportBundle();
		// When no support bundle file is set, no location line is printed.
		if (supportBundle != null) {
			System.out.print(config.get(UnattendedConsoleDisplayResultKeys.SUPPORT_BUNDLE_LOCATION));
			System.out.print(" ");
			System.out.println(supportBundle.getAbsolutePath());
		}

		// A processor that throws is logged as a warning and skipped, so the remaining processors
		// still run and the module still returns next.
		List<Processor> processors = getCommonProcessors();
		if (processors != null) {
			for (Processor p : processors) {
				try {
					p.run(new NullProgressMonitor());
				} catch (Exception e) {
					InstallLog.sequence().log(Level.WARNING, "Unable to run processor on unattended completion",
							e);
				}
			}
		}

		return SequenceResult.createNext();
	}

}

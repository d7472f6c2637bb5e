/*
 * Starts the installed admin tool when the admin-tool context asks for a launch, and otherwise
 * does nothing. The command is built for the current OS and run by PlatformServices.exec, using
 * the executable's parent folder as the working directory. The executable is found from the
 * context's install folder and the configured exe name.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ConfigurationConsumer(DeliveryAdminToolKeys.class)
@ContextConsumer({ IDeliveryAdminToolContext.class,
		IConfigurationContext.class })
public class DeliveryLaunchAdminToolProcessor extends
		ProcessorWithFatalErrorHandling {

	// Prefixed on Linux so the started tool ignores hangup signals; the prefix is skipped when
	// this file is absent.
	private static final String NOHUP_PATH = "/usr/bin/nohup";

	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext errorContext) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		if (!getContextProvider().getContext(IDeliveryAdminToolContext.class).shouldLaunch())
			return SequenceResult.createNext();

		IDeliveryAdminToolContext context = getContextProvider().getContext(IDeliveryAdminToolContext.class);
		String exeName = getContextProvider().getContext(IConfigurationContext.class).get(DeliveryAdminToolKeys.ADMIN_TOOL_EXE_NAME);
		File installFolder = context.getInstallFolder();
		// E.g. exe name "AdminTool" gives <install>/AdminTool.exe on win32 and <install>/AdminTool
		// on other systems.
		File exeFile = new File(installFolder, exeName + ("win32".equals(Platform.getOS()) ? ".exe" : ""));
		List<String> args = new ArrayList<String>();
		if ("linux".equals(Platform.getOS())) {
			if (new File(NOHUP_PATH).isFile()) {
				args.add(NOHUP_PATH);
			}
		}
		// On macOS the install folder itself is passed to /usr/bin/open instead of the executable;
		// exeFile is still used to choose the working directory.
		if ("macosx".equals(Platform.getOS())) {
			args.add("/usr/bin/open");
			args.add(installFolder.getAbsolutePath());
		} else {
			args.add(exeFile.getAbsolutePath());
		}
		PlatformServices.getInstance().exec(exeFile.getParentFile(), args);

		return SequenceResult.createNext();
	}
}

/*
 * Starts the launcher of the installed package from the profile in
 * IDeliveryPackageP2ProfileContext and returns right away, without waiting for the process or
 * keeping it. The command is the launcher's absolute path followed by whatever arguments the
 * subclass adds. A failure to start falls into the superclass's fatal-error handling, with the
 * status message as the description.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2ProfileContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Starts the launcher of an installed delivery package; the installer does not wait for it.
 */
@ContextConsumer(IDeliveryPackageP2ProfileContext.class)
public abstract class DeliveryLaunchPackageProcessor extends ProcessorWithFatalErrorHandling {

	/**
	 * The launcher, relative to the profile's install folder.
	 */
	protected abstract String getExecutableFilename(IProfile profile, SubMonitor monitor);

	protected abstract void addProfileLaunchArguments(List<String> args, File launcher, IProfile profile);

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Two units: one is passed to getExecutableFilename, and sub.done() consumes the other.
		SubMonitor sub = SubMonitor.convert(monitor, 2);
		IProfile profile = getContextProvider().getContext(IDeliveryPackageP2ProfileContext.class).getProfile();
		// The file name returned by the subclass is resolved against the profile's install folder.
		File launcher = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), getExecutableFilename(profile, sub.newChild(1)));
		List<String> args = new ArrayList<String>();
		args.add(launcher.getAbsolutePath());
		addProfileLaunchArguments(args, launcher, profile);
		InstallLog.sequence().log(Level.INFO, "Launching {0}", args);
		// The launcher runs in its own folder. Its stdout and stderr are merged and discarded to
		// NUL on Windows or /dev/null elsewhere, so no pipe is left for the installer to drain.
		new ProcessBuilder(args).directory(launcher.getParentFile()).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null")).start();
		sub.done();
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// False keeps the status message as the simple error description.
		return false;
	}
}

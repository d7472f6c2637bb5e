/*
 * Launches, as a background job, the installer that a package build produced for the host
 * operating system, then blocks until the install reports that it has finished. The host OS is
 * mapped to a PackagedBinaryOS and the first build result targeting it is picked. On Windows the
 * installer directory is first copied to a temporary one. A command line naming the install
 * directory and carrying -vmargs system properties is then started as a process and handed to the
 * PackageInstall. Launch failures become error statuses on the install, while the job itself
 * returns OK.
 */
package com.privavik.pulse.tools.delivery.admin.jobs.testing;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.install.PackageInstall;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse.tools.installer.model.PackagedBinaryOS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class LaunchInstallerJob extends Job {

	/**
	 * Caller-supplied monitor that receives all of this job's progress and is closed when the job
	 * ends.
	 */
	private final IProgressMonitor monitor;
	private final PackageInstall install;

	public LaunchInstallerJob(PackageInstall install,
			IProgressMonitor monitor) {
		super("Launching " + install.getDeliveryPackage().getBranding().getTitle());
		this.install = install;
		this.monitor = monitor;
	}

	@Override
	protected IStatus run(IProgressMonitor global) {
		// Five units in all: one for finding the OS, one for choosing the build result, three for
		// starting the process.
		SubMonitor progress = SubMonitor.convert(monitor, "Installing " + install.getDeliveryPackage().getBranding().getTitle(), 5);
		try {
			// On any OS other than these three, os stays null, so only a build result whose target
			// is null could match.
			PackagedBinaryOS os = null;
			String osName = Platform.getOS();
			if (Platform.OS_WIN32.equals(osName))
				os = PackagedBinaryOS.WINDOWS;
			else if (Platform.OS_MACOSX.equals(osName))
				os = PackagedBinaryOS.MAC;
			else if (Platform.OS_LINUX.equals(osName))
				os = PackagedBinaryOS.LINUX;
			progress.worked(1);
			
			BuildResult chosenResult = null;
			PackageBuild build = install.getBuild();
			// The first result whose target matches wins, and later results for the same OS are
			// ignored.
			for (BuildResult result : build.getBuildResults())
				if (result.getTargetOS() == os) {
					chosenResult = result;
					break;
				}
			progress.worked(1);
			
			if (chosenResult != null) {
				List<String> cmdLine = new ArrayList<String>();
				
				File settingsDir = chosenResult.getSettingsDirectory();
				File binDir = chosenResult.getInstallerDirectory();
				File binArtifact = chosenResult.getResourcesTarget();
				File runDir = null;
				// If relocation fails, the error is recorded and runDir stays null, which skips
				// the launch but still goes on to the wait below.
				try {
					runDir = relocateIfNeeded(binDir);
				} catch (IOException e) {
					install.addStatus(new Status(IStatus.ERROR,"com.privavik.pulse.tools.delivery.admin", "Could not launch package [" + install.getDeliveryPackage().getId() + "]", e));
				}
				if (runDir != null) {
					// For example, on 64-bit Linux this is runDir/pulse-one-64, while on Mac it is
					// MacOS/standard-install beside runDir.
					cmdLine.add(getInstallerExecutable(runDir, chosenResult).getAbsolutePath());
					cmdLine.add("-install");
					// The working directory is the executable's folder: runDir itself on Linux and
					// Windows, and the MacOS sibling folder on Mac.
					File cwd = getInstallerExecutable(runDir, chosenResult).getParentFile();
					cmdLine.add(cwd.getAbsolutePath());
					
					// VM arguments for the installer
					cmdLine.add("-vmargs");
					cmdLine.add("-Dpulse.settings.directory=" + settingsDir.getAbsolutePath());
					cmdLine.add("-Dpulse.installer.directory=" + runDir.getAbsolutePath());
					// The artifact properties are passed only when the build result has a
					// resources target.
					if (binArtifact != null) {
						cmdLine.add("-Dpulse.artifact.bin.path=" + binArtifact.getAbsolutePath());
						cmdLine.add("-Dpulse.artifact.bin.offset=0");
					}
					
					ProcessBuilder pb = new ProcessBuilder(cmdLine);
					pb.directory(cwd);
					// Merging stderr into stdout leaves a single output stream on the process.
					pb.redirectErrorStream(true);
					Process installer = null;
					try {
						installer = pb.start();
						install.setProcess(installer);
						progress.worked(3);
					} catch (IOException e) {
						install.addStatus(new Status(IStatus.ERROR,"com.privavik.pulse.tools.delivery.admin", "Could not launch package [" + install.getDeliveryPackage().getId() + "]", e));
					}
				}
			}
			
			// now wait for the package to finish running the program before acknowledging completion
			try {
			    // Waits on the install's own monitor until some other code notifies it; checking
			    // hasFinished inside the same lock keeps a notification sent before this point
			    // from being missed.
			    synchronized(install) {
			    	if (!install.hasFinished()) {
			    		install.wait();
			    	}
			    }
			} catch (Exception e) {
			    DeliveryLog.installer().log(Level.SEVERE, "Failed to wait termination of installer from testing sandbox", e);
			}
		} finally {		
			// Runs on every exit, including the IllegalArgumentException getInstallerExecutable
			// throws for an unsupported OS, so both monitors close and completion is always fired.
			progress.done();
			monitor.done();
			install.fireActivityComplete();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns binDir unchanged on every OS except Windows.
	 */
	private File relocateIfNeeded(File binDir) throws IOException {
		if (!Platform.OS_WIN32.equals(Platform.getOS())) return binDir;
		
		// on Windows, run from a temporary copy that is cleaned up when the process exits
		File tmp = File.createTempFile("install-run-", ".dir");
		// The unique temp file name is reused: the file is deleted and a directory is made under
		// the same name.
		tmp.delete();
		tmp.mkdirs();
		PlatformServices.getInstance().copyAll(binDir, tmp, null, new NullProgressMonitor());
		install.setCleanupOnProcessExit(tmp);
		return tmp;
	}

	/**
	 * Picks the executable by the build result's target OS and, on Linux and Windows, by the host
	 * architecture; any architecture other than x86_64 gets the 32 variant.
	 */
	private File getInstallerExecutable(File installerRoot, BuildResult chosenResult) {
		switch (chosenResult.getTargetOS()){
			case LINUX:
				if ("x86_64".equals(Platform.getOSArch()))
					return new File(installerRoot, "pulse-one-64");
				return new File(installerRoot, "pulse-one-32");
			case MAC:
				// On Mac the executable sits in a MacOS folder next to the installer root, not
				// inside it.
				File installerRootParent = installerRoot.getParentFile();
				return new File(installerRootParent, "MacOS/standard-install");
			case WINDOWS:
				if ("x86_64".equals(Platform.getOSArch()))
					return new File(installerRoot, "pulse-one-64.exe");
				return new File(installerRoot, "pulse-one-32.exe");	
			default:
				throw new IllegalArgumentException("Support for "+chosenResult.getTargetOS()+" has not been implemented");
		}
	}
}

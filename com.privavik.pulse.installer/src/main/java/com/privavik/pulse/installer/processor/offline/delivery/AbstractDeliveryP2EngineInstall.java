/*
 * Installs a delivery package with the p2 engine and then finishes the target folder. The run
 * splits 100 units of progress: 10 for copying the package's workspace task files from the
 * installer data source, and 75 for the engine performing the subclass's operands on the profile
 * from IProfileP2Context. A further 10 cover the launcher settings, the afterInstall hook,
 * config.ini and the post-install step. Shortcut creation follows and may fail without failing the
 * run. The folder is then published in IDeliveryPackageInstallationFolderContext and in the
 * DeliveryCenterRegistry under the package GUID, and any exception goes to the superclass's
 * fatal-error handling.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Engine;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;

/**
 * Installs a delivery package into its p2 profile: the package metadata (workspace task files) is
 * put in the install folder, the p2 engine performs the operands, then the launcher, the profile
 * configuration and the shortcut are set up and the install folder is recorded under the
 * package GUID.
 */
@ContextConsumer({ IProfileP2Context.class, IDeliveryPackageP2AgentContext.class, IDeliveryPackageMetaContext.class,
		IInstallerDataSourceContext.class, IConfigurationContext.class, IDeliveryPackageVersionArchitectureContext.class })
@ContextProvider(IDeliveryPackageInstallationFolderContext.class)
public abstract class AbstractDeliveryP2EngineInstall extends ProcessorWithFatalErrorHandling {

	/**
	 * Where the workspace task files of the package go, relative to the install folder.
	 */
	public static final String PACKAGE_RUNTIME = "configuration/com.privavik.pulse.client.delivery.package.runtime/current";

	// The operands the engine performs against the profile; the upgrade subclass takes them from
	// IProfileUpgradeOperandsContext.
	protected abstract Operand[] getOperands();

	protected abstract void updateLauncherIniSettings(IProfile profile) throws CoreException;

	protected abstract void postInstallProcess(IProfile profile) throws CoreException;

	protected abstract DeliveryPackageProfileShortcuts getDeliveryPackageProfileShortcuts(IProfile profile,
			IInstallerDataSourceContext dataSource);

	// Matches the 100 units that runWithErrorHandling converts its monitor into.
	@Override
	public int getTotalWork() {
		return 100;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		IProvisioningAgent agent = getContextProvider().getContext(IDeliveryPackageP2AgentContext.class).getAgent();
		IProfile profile = getContextProvider().getContext(IProfileP2Context.class).getProfile();
		IInstallerDataSourceContext dataSource = getContextProvider().getContext(IInstallerDataSourceContext.class);
		// The install folder is read from the profile as it was before the engine ran. That same
		// folder is used for the metadata, config.ini and the recorded path.
		File installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));

		// Metadata is copied before the engine runs, so a missing task file throws an IOException
		// and stops the install before p2 touches the profile.
		extractPackageMetadata(sub.newChild(10), dataSource, getContextProvider().getContext(IConfigurationContext.class),
				installFolder);
		IStatus status = new Engine(agent).perform(profile, PhaseSetFactory.createDefaultPhaseSet(), getOperands(),
				new ProvisioningContext(agent), sub.newChild(75));
		// Error or cancel becomes a CoreException, which the superclass logs, records in
		// IUnexpectedErrorContext and turns into the fatal-error jump; warning and info statuses
		// pass.
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			throw new CoreException(status);
		}
		// The profile is read back from the registry after the engine ran and stored in the
		// context, so the steps below and later processors use it. When the registry returns none,
		// the old profile is kept.
		IProfile installed = agent.getService(IProfileRegistry.class).getProfile(profile.getProfileId());
		if (installed != null) {
			profile = installed;
			getContextProvider().getContext(IProfileP2Context.class).setProfile(profile);
		}
		// Order: launcher settings, the afterInstall hook, config.ini, then postInstallProcess,
		// all on the refreshed profile.
		updateLauncherIniSettings(profile);
		afterInstall(profile);
		writeProfileConfiguration(profile, installFolder);
		postInstallProcess(profile);
		// The last 5 of the 100 units are consumed by sub.done() at the end.
		sub.worked(10);
		// A shortcut failure is only logged, so the package still counts as installed.
		try {
			getDeliveryPackageProfileShortcuts(profile, dataSource).createShortcuts();
		} catch (Exception e) {
			InstallLog.io().log(Level.WARNING, "Unable to set up the shortcuts of " + profile.getProfileId(), e);
		}
		// The folder recorded here is what the uninstall processor later reads and deletes.
		getContextProvider().getContext(IDeliveryPackageInstallationFolderContext.class).setFolder(installFolder);
		DeliveryCenterRegistry.getInstance().setInstallationPath(
				getContextProvider().getContext(IDeliveryPackageMetaContext.class).getPackage().getGUID(), installFolder);
		sub.done();
		return SequenceResult.createNext();
	}

	/**
	 * Hook between the launcher settings and the profile configuration (the upgrade processor
	 * processes the launch configuration here).
	 */
	protected void afterInstall(IProfile profile) throws CoreException {
	}

	/**
	 * Puts the files of the package's workspace tasks (data source location = storage alias) into
	 * the package runtime folder of the target.
	 */
	@SuppressWarnings("unchecked")
	protected void extractPackageMetadata(SubMonitor monitor, IInstallerDataSourceContext dataSource,
			IConfigurationContext configContext, File targetDirectory) throws IOException {
		BundledDeliveryPackage deliveryPackage = getContextProvider().getContext(IDeliveryPackageMetaContext.class).getPackage();
		List<BundledDeliveryPackageWorkspaceTask> tasks = deliveryPackage.getTasks();
		// With no task list nothing is copied and the runtime folder is not created; an empty list
		// has the same result.
		if (tasks == null) {
			return;
		}
		File runtime = new File(targetDirectory, PACKAGE_RUNTIME);
		SubMonitor sub = SubMonitor.convert(monitor, tasks.size());
		for (BundledDeliveryPackageWorkspaceTask task : tasks) {
			// Each file is looked up and stored under its storage alias; the task's file name
			// appears only in the error message.
			NamedInputStream in = dataSource.getData(task.getStorageAlias());
			if (in == null) {
				throw new IOException("The installer holds no file for task " + task.getFilename());
			}
			runtime.mkdirs();
			try {
				// REPLACE_EXISTING overwrites a file already in the runtime folder, and the
				// finally block closes the stream even when the copy fails.
				Files.copy(in, new File(runtime, task.getStorageAlias()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			sub.worked(1);
		}
	}

	/**
	 * The properties of the installed profile's configuration/config.ini: the given ones plus
	 * the profile id.
	 */
	public Properties getProfileConfigProperties(IProfile profile, Properties localProperties, String instruction) {
		Properties result = new Properties();
		// The given properties are copied first, so the profile id set next replaces any
		// eclipse.p2.profile already among them.
		result.putAll(localProperties);
		result.setProperty("eclipse.p2.profile", profile.getProfileId());
		return result;
	}

	private void writeProfileConfiguration(IProfile profile, File installFolder) throws CoreException {
		File configIni = new File(installFolder, "configuration/config.ini");
		Properties properties = new Properties();
		try {
			// An existing config.ini is loaded so its entries carry over; without one, writing
			// starts from an empty set.
			if (configIni.isFile()) {
				try (InputStream in = new FileInputStream(configIni)) {
					properties.load(in);
				}
			}
			configIni.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(configIni)) {
				// Properties.store rewrites the whole file, so comments and key order of the old
				// file are not kept.
				getProfileConfigProperties(profile, properties, "configure").store(out, null);
			}
		} catch (IOException e) {
			// I/O failures are wrapped as an error status, so the superclass handles them like
			// engine failures.
			throw new CoreException(new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.privavik.pulse.installer",
					"Unable to write " + configIni, e));
		}
	}
}

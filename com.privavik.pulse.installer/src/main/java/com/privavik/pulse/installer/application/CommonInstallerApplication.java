package com.privavik.pulse.installer.application;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.ConfigurationContextImpl;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.InstallerDataSourceContextImpl;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceDefinitions;
import com.privavik.pulse.installer.machine.SequenceMachine;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.runtime.ComponentRegistry;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The installer program (application com.privavik.pulse.installer.common.application): reads
 * installer.xml from the settings folder (system property pulse.settings.directory, relative to
 * the configuration area), makes the
 * container the instance names and runs the primary sequence in it, or with
 * "--unattended FILE" the unattended one, or the one that the system property
 * com.privavik.pulse.install.override.primary.sequence names (an uninstaller's config.ini). When the primary sequence breaks, the undo sequence
 * runs with the same contexts (its UndoInstallProcessor reverts what IUndoInstallContext
 * recorded); otherwise the recorded changes are kept.
 */
public class CommonInstallerApplication implements IApplication {

	/** The system property that names the sequence to run instead of the instance's primary one. */
	public static final String PRIMARY_SEQUENCE_OVERRIDE = "com.privavik.pulse.install.override.primary.sequence";

	private static volatile boolean restartOnCompletion;

	/**
	 * Asks for a restart of the program when the installer ends.
	 */
	public static void setRestartOnCompletion(boolean restart) {
		restartOnCompletion = restart;
	}

	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		File unattendedFile = null;
		for (int i = 0; args != null && i + 1 < args.length; i++) {
			if ("--unattended".equals(args[i])) {
				unattendedFile = new File(args[i + 1]);
			}
		}
		File settings = InstallerDataSourceContextImpl.folder("pulse.settings.directory");
		if (settings == null) {
			settings = new File(".");
		}
		MInstallerInstance instance = ValidatedModelMarshaller.getInstance().unmarshalInstance(new File(settings, "installer.xml"));
		context.applicationRunning();
		return run(instance, settings, unattendedFile);
	}

	/**
	 * Runs an installer instance; its resources (images, files) are relative to the resource
	 * folder.
	 */
	public static Integer run(MInstallerInstance instance, File resourceFolder, File unattendedFile) {
		ComponentRegistry registry = ComponentRegistry.getDefault();
		SequenceDefinitions definitions = SequenceDefinitions.fromModel(instance);
		String primary = unattendedFile != null && instance.getUnattended() != null ? instance.getUnattended().getPrimarySequence()
				: instance.getPrimarySequence();
		// an uninstaller runs its installer's instance with the sequence its config.ini names
		primary = System.getProperty(PRIMARY_SEQUENCE_OVERRIDE, primary);
		IContainer container = registry.create(instance.getContainer(), IContainer.class);
		container.setUnattended(unattendedFile != null, unattendedFile);

		SequenceMachine machine = new SequenceMachine(definitions, registry, primary);
		InstallerContextProvider session = machine.getSessionContext();
		session.putContext(IConfigurationContext.class, ConfigurationContextImpl.fromModel(instance, resourceFolder));
		session.scopedContext(null).getContext(IInstallerInstanceContext.class).setInstallerInstance(instance);
		IBaseContextProvider runContext = InstallerContextProvider.createContext(machine);
		SequenceResult result = machine.run(runContext, container);
		InstallLog.sequence().log(Level.INFO, "Sequence [{0}] ended with {1}", new Object[] { primary, result });
		if (result.getType() == SequenceResult.SequenceResultType.BREAK && instance.getUndoSequence() != null) {
			machine.newIsolatedChildMachine(instance.getUndoSequence()).run(runContext, container);
		} else {
			runContext.scopedContext(null).getContext(IUndoInstallContext.class).commit(new NullProgressMonitor());
		}
		container.cleanup();
		return restartOnCompletion ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
	}

	public void stop() {
	}
}

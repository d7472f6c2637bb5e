/*
 * Process-wide registry of agent modules, persisted as modules.xml in a storage directory. startup
 * creates the single instance and loads the saved list, and getInstance throws until startup has
 * run. synchronizeModules reconciles one server's modules against a fresh descriptor list: new or
 * changed descriptors schedule an UpdateModuleJob, unlisted modules are stopped and dropped, and
 * the server's sequence ID is recorded before saving. The two synchronized instance methods and
 * the startup job all lock the manager, so they never interleave.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.module;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptor;
import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptors;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import org.eclipse.core.runtime.URIUtil;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class AgentModuleManager {

	private static AgentModuleManager manager;

	private AgentModules modules;
	private File baseStorageLocation;
	private final Logger logger = Logger.getLogger(AgentModuleManager.class
			.getName());

	/**
	 * Calling this again replaces the instance and reloads from the file.
	 */
	public static synchronized final void startup(File baseStorageLocation) {
		manager = new AgentModuleManager(baseStorageLocation);
		manager.loadAndStartup();
	}

	public static synchronized final AgentModuleManager getInstance() {
		if (manager == null) {
			throw new IllegalStateException(
					"startup() must be called before using the module manager");
		}
		return manager;
	}

	private AgentModuleManager(File baseStorageLocation) {
		this.baseStorageLocation = baseStorageLocation;
	}

	/**
	 * Matches on the unencoded URI string and returns -1 when no ID is stored for that server.
	 */
	public synchronized long getModulesSequenceIDFor(URI serverURI) {
		if (modules.getServerDescriptorSequenceIDs() == null) {
			return -1;
		}
		String uri = URIUtil.toUnencodedString(serverURI);
		for (ServerSequenceID sequenceID : modules
				.getServerDescriptorSequenceIDs()) {
			if (uri.equals(sequenceID.getServerURI())) {
				return sequenceID.getSequenceID();
			}
		}
		return -1;
	}

	public synchronized void synchronizeModules(URI serverURI,
			AgentModuleDescriptors descriptors, AuthenticationKey authKey) {
		// Keyed by descriptor ID. Each incoming descriptor takes its match out, so only unlisted
		// modules remain. Example: with X and Y installed and Y and Z sent, Y is checked for
		// changes, Z is installed and X is removed.
		Map<String, AgentModule> toUninstall = new TreeMap<String, AgentModule>();
		if (modules.getModules() != null) {
			for (AgentModule module : modules.getModules()) {
				if (module.getServerURI().equals(serverURI)) {
					toUninstall.put(module.getDescriptor().getId(), module);
				}
			}
		}
		if (descriptors.getDescriptors() != null) {
			for (AgentModuleDescriptor descriptor : descriptors
					.getDescriptors()) {
				synchronizeModule(serverURI, toUninstall.remove(descriptor
						.getId()), descriptor, authKey);
			}
		}
		if (!toUninstall.isEmpty()) {
			for (AgentModule moduleToRemove : toUninstall.values()) {
				// Only a running module is stopped before it is removed.
				if (moduleToRemove.getRunningModule() != null) {
					moduleToRemove.getRunningModule().stop(
							moduleToRemove.getServices());
				}
				modules.removeModule(moduleToRemove);
			}
		}
		String uri = URIUtil.toUnencodedString(serverURI);
		if (modules.getServerDescriptorSequenceIDs() == null) {
			modules.setServerDescriptorSequenceIDs(new TreeSet<ServerSequenceID>());
		}
		boolean found = false;
		for (ServerSequenceID sequenceID : modules
				.getServerDescriptorSequenceIDs()) {
			if (uri.equals(sequenceID.getServerURI())) {
				sequenceID.setSequenceID(descriptors.getDescriptorsSequenceID());
				found = true;
				break;
			}
		}
		if (!found) {
			ServerSequenceID id = new ServerSequenceID();
			id.setServerURI(uri);
			id.setSequenceID(descriptors.getDescriptorsSequenceID());
			modules.getServerDescriptorSequenceIDs().add(id);
		}
		// Saved once at the end, after removals and the sequence ID update.
		save();
	}

	/**
	 * A null module means a new one: it is created, added and saved at once, then updated. An
	 * existing module is updated only when its descriptor differs by equals, and it keeps its
	 * stored key. The update itself runs in a job.
	 */
	private void synchronizeModule(URI serverURI, AgentModule module,
			AgentModuleDescriptor descriptor, AuthenticationKey authenticationKey) {
		boolean isUpdateNeeded = false;
		if (module == null) {
			module = new AgentModule();
			module.setServerURI(serverURI);
			module.setAuthenticationKey(authenticationKey);
			module.setDescriptor(descriptor);
			modules.addModule(module);
			save();
			isUpdateNeeded = true;
		} else if (!module.getDescriptor().equals(descriptor)) {
			isUpdateNeeded = true;
		}
		if (isUpdateNeeded) {
			new UpdateModuleJob(module, descriptor, baseStorageLocation)
					.schedule();
		}
	}

	/**
	 * A missing or unreadable file leaves an empty list. When saved modules exist, a job starts
	 * them 15 seconds later.
	 */
	private void loadAndStartup() {
		File modulesFile = getModulesFile();
		if (modulesFile.exists()) {
			try {
				modules = DeliveryMarshaller.getInstance()
						.unmarshalFromFile(AgentModules.class, modulesFile,
								false);
			} catch (Exception e) {
				logger
						.log(
								Level.WARNING,
								"Unable to deserialize modules from last JVM invocation",
								e);
			}
			if (modules == null) {
				modules = new AgentModules();
			}
			if (modules.getModules() != null) {
				new OnStartupJob().schedule(15000);
			}
		} else {
			modules = new AgentModules();
		}
	}

	/**
	 * Schedules an update for each saved module that is not running, using its stored descriptor.
	 * Holding the manager lock keeps the list unchanged during the loop.
	 */
	public class OnStartupJob extends Job {

		public OnStartupJob() {
			super("startup-modules");
		}

		protected IStatus run(IProgressMonitor monitor) {
			synchronized (AgentModuleManager.this) {
				for (AgentModule module : modules.getModules()) {
					if (module.getRunningModule() == null) {
						new UpdateModuleJob(module, module.getDescriptor(),
								baseStorageLocation).schedule();
					}
				}
			}
			return Status.OK_STATUS;
		}

	}

	/**
	 * Creates the storage directory if needed. Write failures are only logged, so memory can
	 * differ from the file.
	 */
	void save() {
		baseStorageLocation.mkdirs();
		try {
			DeliveryMarshaller.getInstance().marshalToFile(modules,
					getModulesFile());
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Unable to serialize modules for next JVM launch", e);
		}
	}

	private File getModulesFile() {
		return new File(baseStorageLocation, "modules.xml");
	}

}

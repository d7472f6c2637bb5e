/*
 * Background job that installs a new version of an agent module and swaps it in for the running
 * one. It first makes sure the module has services, then fetches the module jar into their local
 * storage. It loads the descriptor's class from that jar in a fresh class loader and records the
 * new descriptor. Only then does it stop the old module and start the new one with the same
 * services.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.module;

import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptor;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.delivery.workservice.api.IAgentModule;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UpdateModuleJob extends Job {
	private static Logger logger = Logger.getLogger(UpdateModuleJob.class.getName());
	private File baseStorageLocation;
	private AgentModule module;
	private AgentModuleDescriptor newDescriptor;
	
	public UpdateModuleJob(AgentModule module, AgentModuleDescriptor updatedDescriptor, File staticModuleStorage) {
		super("Update " + module.getServerURI());
		baseStorageLocation = staticModuleStorage;
		this.module = module;
		newDescriptor = updatedDescriptor;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected IStatus run(IProgressMonitor monitor) {
		IAgentModule newModule;
		URLClassLoader loader = null;
		AgentModuleServices services = module.getServices();
		if (services == null) {
			services = new AgentModuleServices(module, baseStorageLocation);
			module.setServices(services);
		}
		// The jar is named by the descriptor's MD5, so a version already on disk is reused without
		// downloading it again.
		File zip = new File(services.getLocalStorage(), "module-" + newDescriptor.getMD5() + ".jar");
		if (!zip.exists()) {
			// The download goes to a separate .incoming name and is renamed only after its MD5
			// matches, compared case-insensitively.
			File downloading = new File(services.getLocalStorage(), "module-" + newDescriptor.getMD5() + ".incoming");
			try {
				services.downloadWithResume(URIUtil.fromString(newDescriptor.getUri()), downloading, null);
				String expectedMD5 = newDescriptor.getMD5();
				if (expectedMD5 == null || !expectedMD5.equalsIgnoreCase(md5Of(downloading))) {
					downloading.delete();
					throw new IOException("MD5 of downloaded module does not match descriptor: " + newDescriptor.getUri());
				}
				downloading.renameTo(zip);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to download new module version at this time; will try again in 30 seconds", e);
				// Any download or checksum failure schedules this job again 30 seconds later and
				// leaves the running module untouched.
				schedule(30000);
				return Status.OK_STATUS;
			}
		}
		try {
			String zipURI = URIUtil.toUnencodedString(zip.toURI());
			URL url = URIUtil.fromString("jar:" + zipURI + "!/").toURL();
			// The parent loader is this class's loader, so shared types such as IAgentModule
			// resolve to the same classes and the cast works.
			loader = new URLClassLoader(new URL[] { url }, getClass().getClassLoader());
			newModule = (IAgentModule)loader.loadClass(newDescriptor.getClassName()).newInstance();
		} catch (Exception e) {
			// A load failure is not rescheduled; the new loader is closed and the current module
			// keeps running.
			logger.log(Level.SEVERE, "Unable to load new module; unrecoverable error", e);
			if (loader != null) {
				try {
					loader.close();
				} catch (IOException ce) {
				}
			}
			return Status.OK_STATUS;
		}
		//now update descriptor
		if (!newDescriptor.equals(module.getDescriptor())) {
			module.setDescriptor(newDescriptor);
			AgentModuleManager.getInstance().save();
		}
		//stop existing running module
		URLClassLoader existingLoader = module.getRunningClassLoader();
		// The old module is stopped and its loader closed before the new module starts.
		if (existingLoader != null) {
			module.getRunningModule().stop(services);
			try {
				existingLoader.close();
			} catch (IOException e) {
			}
		}
		//load
		module.setRunningModule(newModule);
		module.setRunningClassLoader(loader);
		//start
		newModule.start(services);
		return Status.OK_STATUS;
	}

	/**
	 * Reads the whole file into one array sized from its length and hashes it.
	 */
	private static String md5Of(File file) throws IOException {
		byte[] data = new byte[(int)file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return BinarySignatureService.calculateHexedMD5(data);
	}
	
}

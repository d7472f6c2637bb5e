package com.privavik.pulse.client.metavc;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A console's local data area in a test's folder: the files a sync left there, and the console's
 * data services on it.
 */
final class LocalDataArea {

	private LocalDataArea() {
	}

	/**
	 * Writes the file at the path under the data area, making its folders.
	 */
	static void write(File base, String path, String content) throws Exception {
		File file = new File(base, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	static DeliveryDataService service(File base) {
		return new DeliveryDataService(new DataService(base));
	}

	/**
	 * The root of the model that the service reads from its data area.
	 */
	static AdminConsoleRoot root(DeliveryDataService service) throws Exception {
		return service.get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next();
	}
}

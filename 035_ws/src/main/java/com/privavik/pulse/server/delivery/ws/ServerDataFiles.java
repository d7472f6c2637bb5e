package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.common.IDeliveryServerConstants;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The server-owned files of the data folder that the handlers write and the console receives
 * through its sync: each is written under the data folder where the console reads it, then a
 * SyncEvent tells every console to sync. Files under system-config/private stay on the server.
 */
class ServerDataFiles {

	static final String SERVER_RUNTIME = "system-config/server-runtime.xml"; //$NON-NLS-1$
	static final String PRIVATE = "system-config/private/"; //$NON-NLS-1$

	/**
	 * @return the file at that path of the data folder
	 */
	static File file(String path) {
		return new File(System.getProperty(IDeliveryServerConstants.DELIVERY_DATA_DIR), path);
	}

	/**
	 * @return the object of the file at that path of the data folder, or null when there is none
	 */
	static <T> T read(Class<T> type, String path) throws DeliverySerializationException {
		File file = file(path);
		return file.isFile() ? DeliveryMarshaller.getInstance().unmarshalFromFile(type, file, false) : null;
	}

	/**
	 * Writes the object to the file at that path of the data folder, making its folders.
	 */
	static void write(Object object, String path) throws DeliverySerializationException {
		File file = file(path);
		file.getParentFile().mkdirs();
		DeliveryMarshaller.getInstance().marshalToFile(object, file);
	}

	/**
	 * @return the server's settings (system-config/server-runtime.xml); empty ones when there are none
	 */
	static ServerRuntime readServerRuntime() throws DeliverySerializationException {
		ServerRuntime runtime = read(ServerRuntime.class, SERVER_RUNTIME);
		return runtime == null ? new ServerRuntime() : runtime;
	}

	/**
	 * Writes the server's settings and has the consoles sync them.
	 */
	static void writeServerRuntime(ServerRuntime runtime) throws DeliverySerializationException {
		write(runtime, SERVER_RUNTIME);
		synced();
	}

	/**
	 * Tells every console that server data changed, so that it syncs.
	 */
	static void synced() {
		EventsService.getInstance().publish(new SyncEvent());
	}

	static IStatus error(int code, String message) {
		return new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, code, message, null);
	}
}

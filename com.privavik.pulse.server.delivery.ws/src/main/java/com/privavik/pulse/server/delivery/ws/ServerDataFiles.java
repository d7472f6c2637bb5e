package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The server's own settings, system-config/server-runtime.xml, which the system page's handlers
 * change and the consoles receive through the sync (MetaStore); what the consoles must not see
 * goes under system-config/private.
 */
class ServerDataFiles {

	static final String SERVER_RUNTIME = "system-config/server-runtime.xml"; //$NON-NLS-1$
	static final String PRIVATE = "system-config/private/"; //$NON-NLS-1$

	/**
	 * @return the server's settings; empty ones when there are none
	 */
	static ServerRuntime readServerRuntime() throws IOException {
		ServerRuntime runtime = MetaStore.getInstance().readObject(SERVER_RUNTIME, ServerRuntime.class);
		return runtime == null ? new ServerRuntime() : runtime;
	}

	/**
	 * Writes the server's settings and has the consoles sync them.
	 */
	static void writeServerRuntime(ServerRuntime runtime) throws IOException {
		MetaStore.getInstance().writeObject(SERVER_RUNTIME, runtime);
		MetaStore.publishSync(null);
	}

	static IStatus error(int code, String message) {
		return new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, code, message, null);
	}
}

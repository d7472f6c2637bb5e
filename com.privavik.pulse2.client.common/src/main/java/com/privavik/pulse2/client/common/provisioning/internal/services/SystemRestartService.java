package com.privavik.pulse2.client.common.provisioning.internal.services;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Restarts the computer when a customizer asks for it after provisioning.
 */
public class SystemRestartService {

	public static IStatus restartSystem() {
		String[] command = Platform.OS_WIN32.equals(Platform.getOS()) ? new String[] { "shutdown", "/r", "/t", "0" } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				: new String[] { "shutdown", "-r", "now" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			new ProcessBuilder(command).inheritIO().start();
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Could not restart the system", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}

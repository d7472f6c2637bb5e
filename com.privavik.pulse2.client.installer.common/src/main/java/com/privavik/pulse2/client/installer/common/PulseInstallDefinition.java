package com.privavik.pulse2.client.installer.common;

import com.privavik.pulse2.client.common.PulseClientProperties;

import java.util.UUID;

/**
 * What identifies this installation of the client to the server.
 */
public class PulseInstallDefinition {

	public static final String HANDSHAKE_ID = "pulse.handshake.id"; //$NON-NLS-1$

	/**
	 * @return the installation's handshake id; the first call makes one and keeps it in the
	 *         client properties
	 */
	public synchronized String setupUniqueHandshakeID() {
		String id = PulseClientProperties.getProperty(HANDSHAKE_ID);
		if (id == null) {
			id = UUID.randomUUID().toString();
			PulseClientProperties.setProperty(HANDSHAKE_ID, id);
			PulseClientProperties.persist();
		}
		return id;
	}
}

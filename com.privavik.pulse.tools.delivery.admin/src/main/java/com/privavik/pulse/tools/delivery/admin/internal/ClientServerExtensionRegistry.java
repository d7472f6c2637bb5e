package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.common.delivery.ws.ping.ServerExtension;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The server extensions that the server reported as active in its last ping response.
 */
public class ClientServerExtensionRegistry {

	private static final ClientServerExtensionRegistry INSTANCE = new ClientServerExtensionRegistry();

	private volatile SortedSet<ServerExtension> activeExtensions = Collections.unmodifiableSortedSet(new TreeSet<ServerExtension>());

	public static ClientServerExtensionRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * A null set means that the server reported none.
	 */
	public void setActiveExtensions(SortedSet<ServerExtension> extensions) {
		activeExtensions = Collections.unmodifiableSortedSet(extensions == null ? new TreeSet<ServerExtension>()
				: new TreeSet<ServerExtension>(extensions));
	}

	public SortedSet<ServerExtension> getActiveExtensions() {
		return activeExtensions;
	}
}

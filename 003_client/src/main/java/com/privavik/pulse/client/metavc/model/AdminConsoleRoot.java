package com.privavik.pulse.client.metavc.model;

import com.privavik.pulse.client.metavc.DeliveryDataService;

public class AdminConsoleRoot {

	public enum VersionedModelObjectFilter {
		ALL, ACTIVE, ACTIVE_OR_DELETE_PENDING_COMMIT, DELETED, PROMOTED
	}

	private static AdminConsoleRoot instance;
	private final DeliveryDataService service;

	public AdminConsoleRoot(DeliveryDataService service) {
		this.service = service;
	}

	public static AdminConsoleRoot getRoot() {
		return instance;
	}

	public static void setInstance(AdminConsoleRoot root) {
		instance = root;
	}
}

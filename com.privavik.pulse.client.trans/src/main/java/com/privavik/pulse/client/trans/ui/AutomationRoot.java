package com.privavik.pulse.client.trans.ui;

/**
 * Set as the data of a control to start the automation ids of the trans widgets below it.
 */
public class AutomationRoot {
	private final String id;

	public AutomationRoot(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}

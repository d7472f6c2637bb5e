package com.privavik.pulse2.model.properties;

/**
 * The top scope: values that hold for the whole system.
 */
public class SystemOverrideScope extends PropertyScope {

	@Override
	protected String getScopeID() {
		return "system";
	}
}

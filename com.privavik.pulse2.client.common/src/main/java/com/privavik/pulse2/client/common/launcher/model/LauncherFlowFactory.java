/*
 * Builds a LauncherFlow and returns the InitialState that starts it. One path creates the flow
 * from global properties and a property scope alone. Another takes a local environment and
 * launcher services from the caller, and the test entry supplies default services for a given
 * environment. Every path ends in createInitalState.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLauncherServices;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.IOException;
import java.util.Map;

public class LauncherFlowFactory {

	public static final String PROP_DISABLE_OLD_SCHOOL_UPDATE = "disable.old.school.update";

	public static InitialState initialize(Map<String, String> globalProperties, PropertyScope propertyScope)
			throws IOException {
		LauncherFlow flow = new LauncherFlow(globalProperties, propertyScope);

		// Only the exact string "true" disables old-school update; any other value or a missing
		// key leaves the setting untouched.
		if ("true".equals(globalProperties.get(PROP_DISABLE_OLD_SCHOOL_UPDATE))) {
			flow.setDisableOldSchoolUpdate(true);
		}

		flow.setPropertyScope(propertyScope);

		return createInitalState(flow);
	}

	public static InitialState initialize(Map<String, String> globalProperties, ILocalEnvironment localEnv,
			ILauncherServices launcherServices, PropertyScope propertyScope) {
		LauncherFlow flow = new LauncherFlow(localEnv, launcherServices, globalProperties, propertyScope);
		return createInitalState(flow);
	}

	public static State initializeForTests(Map<String, String> globalProperties, ILocalEnvironment localEnv,
			PropertyScope propertyScope) {
		ILauncherServices launcherServices = new DefaultLauncherServices(localEnv);
		return initialize(globalProperties, localEnv, launcherServices, propertyScope);
	}

	private static InitialState createInitalState(LauncherFlow flow) {
		// The state is built first because it takes the flow, and only then is the flow
		// initialized with that state.
		InitialState initialState = new InitialState(flow);
		flow.initialize(initialState);
		return initialState;
	}

}

/*
 * Drives the launcher's states from the start for a user with nothing saved. Starting
 * select-install-launch leads to the welcome, and acknowledging it leads to credentials entry,
 * which reports NEVER as the last login approach. Authenticating there with an empty email address
 * is refused. The client paths and properties are set up in a temporary folder before the flow is
 * built.
 */
package com.privavik.pulse2.client.common.launcher.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.launcher.ILicenseLibrary;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLauncherServices;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.common.launcher.state.WelcomeState;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.HashMap;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherFlowFactoryTest {

	/** A first-time user: nothing saved, never logged in. */
	static class FirstTimeEnvironment implements ILocalEnvironment {
		/**
		 * The only state the environment keeps: it starts at NEVER, the value credentials entry is
		 * expected to report, and setLastLoginApproach overwrites it.
		 */
		LastLoginApproach approach = LastLoginApproach.NEVER;
		/**
		 * The other getters answer null, false or an empty set, and the other setters drop their
		 * values, so no credentials, user id or folders are remembered.
		 */
		public ILicenseLibrary getLicenseLibrary() { return null; }
		public boolean hasSavedCredentials() { return false; }
		public void setEmailAddress(String email) { }
		public void setPassword(String password) { }
		public String getEmailAddress() { return null; }
		public String getPassword() { return null; }
		public LastLoginApproach getLastLoginApproach() { return approach; }
		public void setLastLoginApproach(LastLoginApproach a) { approach = a; }
		public Integer getLastLoginUserId() { return null; }
		public void setLastLoginUserId(int id) { }
		public void setLastLoginDigest(String login, String password) { }
		public boolean matchesLastLoginDigest(String login, String password) { return false; }
		public boolean isAnonymous() { return false; }
		public void setAnonymous(boolean anonymous) { }
		public File getDefaultProfilesDirectory(ClientBlueprint blueprint) { return null; }
		public File getDefaultProfileInstallDirectory(LauncherUser user, ClientBlueprint blueprint) { return null; }
		public File getDefaultCacheDirectory() { return null; }
		public Set<URL> getLocalRepositories() { return Collections.emptySet(); }
	}

	@Test
	void selectInstallLaunchLeadsThroughWelcomeToCredentialsEntryAndRefusesEmptyUserName(@TempDir Path dir) throws Exception {
		// The client paths point at the temporary folder before any property is set or the flow is
		// built.
		PulseClientPaths.initializeDirect(dir.toFile());
		// no pre-launch authentication add-on here (it needs the running bundle)
		PulseClientProperties.setProperty("com.privavik.pulse.client.use.prelaunch.authentication", "false");
		FirstTimeEnvironment env = new FirstTimeEnvironment();
		// An empty map and a new override scope give the flow no extra settings, and the services
		// wrap the same environment that the flow gets.
		InitialState initial = LauncherFlowFactory.initialize(new HashMap<String, String>(), env, new DefaultLauncherServices(env),
				new SystemOverrideScope());

		// Each via call only builds a transition; transition() runs it and answers the next state,
		// here with a monitor that reports to no one.
		State welcome = initial.viaStartSelectInstallLaunch().transition(new NullProgressMonitor());
		assertInstanceOf(WelcomeState.class, welcome);

		State credentials = ((WelcomeState) welcome).viaAcknowledgeWelcome().transition(new NullProgressMonitor());
		CredentialsEntryState entry = assertInstanceOf(CredentialsEntryState.class, credentials);
		assertEquals(LastLoginApproach.NEVER, entry.getLastLoginApproach());

		AuthenticateTransition login = entry.viaAuthenticate();
		login.setEmailAddress("");
		login.setPassword("secret");
		// The blank email address is refused inside the transition itself, as a
		// TransitionFailedException whose status carries the message.
		TransitionFailedException refused = assertThrows(TransitionFailedException.class, () -> login.transition(new NullProgressMonitor()));
		assertEquals("User name must be specified.", refused.getStatus().getMessage());
	}
}

package com.privavik.pulse2.client.common.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.ClientBundleFramework;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.maynstall.server.BlueprintServerStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's start at the terminal against the sign-in and blueprint stand-in: a user walks
 * from the welcome to credentials, is refused a wrong password, logs in, picks the blueprint the
 * service gives, and installs and launches it into a profile under the data folder; a blueprint
 * whose enablement the service refuses can't be installed by any choice.
 */
class LauncherConsoleApplicationTest {

	@Test
	void logsInAndInstallsTheServersBlueprint(@TempDir File tmp) throws Exception {
		walk(tmp, "demo.xml", Arrays.asList("== InitialState", "== WelcomeState", "== CredentialsEntryState",
				"Refused: The password for dev@example.com is not right.", "== CredentialsEntryState", "== BlueprintSelectionState",
				"== BlueprintResolvingState", "== BlueprintLaunchState", "launch: OK", "== BlueprintLaunchState"),
				"9", "1", "2", "dev@example.com", "wrong", "n", "2", "dev@example.com", "secret", "n", "2", "", "1", "2", "", "1", "quit");
		File install = new File(tmp, "client/profiles/demo");
		assertTrue(new File(install, "eclipse").canExecute());
		File launched = new File(install, "launched.txt");
		for (int i = 0; i < 100 && !launched.exists(); i++)
			Thread.sleep(100);
		assertTrue(launched.exists(), "the product's launcher ran");
	}

	/** The freelance enablement the service refuses keeps bp-team from being installed by any choice. */
	@Test
	void refusedEnablementLeavesNoChoiceToInstall(@TempDir File tmp) throws Exception {
		walk(tmp, "team.xml", Arrays.asList("== InitialState", "== WelcomeState", "== CredentialsEntryState", "== BlueprintSelectionState",
				"== BlueprintResolvingState", "== FreelanceEnablementRequiredState",
				"Refused: No trial can be started here: the stand-in service grants no trial, licence or paid enablement.",
				"== FreelanceEnablementRequiredState", "== BlueprintResolvingState", "== BlueprintResolvingState", "== BlueprintResolvingState",
				"== BlueprintResolvingState"), "9", "1", "2", "dev@example.com", "secret", "n", "2", "", "1", "viaResolveBlueprint", "",
				"viaStartTrialUserEnablement", "viaBack", "viaContinueResolveBlueprint", "", "launch", "quit");
		assertFalse(new File(tmp, "client/profiles/team").exists());
	}

	/** A failed delegated start shows the flow's own state, and a fatal error's viaGoBack, which gives nothing, is refused. */
	@Test
	void staysUpInTheFlowsStateOnEveryChoice(@TempDir File tmp) throws Exception {
		walk(tmp, "demo.xml", Arrays.asList("== InitialState", "== CredentialsEntryState", "== CredentialsEntryState", "== InitialState",
				"== CredentialsEntryState", "== InitialState", "== BlueprintSelectionState", "== BlueprintResolvingState", "== FatalErrorState",
				"choice (number or name, quit to end)> Refused: viaGoBack leads nowhere from here", "== FatalErrorState"),
				"5", "2", "dev@example.com", "secret", "n", "3", "5", "3", "9", "2", "", "1", "1", "1", "quit");
	}

	/** An anonymous user whose server can't be reached is offered the blueprints of the last anonymous login. */
	@Test
	void anonymousLoginWithoutTheServerGoesOffline(@TempDir File tmp) throws Exception {
		String server = walk(tmp, "demo.xml", Arrays.asList("== InitialState", "== WelcomeState", "== CredentialsEntryState",
				"== BlueprintSelectionState"), "9", "1", "1", "quit");
		String out = ClientBundleFramework.call(tmp, Start.class, tmp, server, "9\n1\nquit");
		assertTrue(out.contains("== DisconnectedBlueprintSelectionState"), out);
	}

	/**
	 * In the per-user layout a null value clears a setting, as a registration clears the anonymous
	 * profiles, and a control file that can't be read is kept when a setting is saved.
	 */
	@Test
	void controlFileClearsNullAndKeepsWhatItCannotRead(@TempDir File home) throws Exception {
		Field instance = PulseClientPaths.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object paths = instance.get(null);
		String userHome = System.getProperty("user.home"), override = System.clearProperty(PulseClientPaths.BASEDIR_OVERRIDE);
		System.setProperty("user.home", home.getPath());
		instance.set(null, null);
		try {
			File control = ControlPropertiesService.getControlFile();
			control.getParentFile().mkdirs();
			Files.writeString(control.toPath(), "anonymous.myprofiles=a\n");
			ControlPropertiesService.setProperty("anonymous.myprofiles", null);
			assertFalse(Files.readString(control.toPath()).contains("anonymous.myprofiles"));
			Files.writeString(control.toPath(), "kept=1\nbad=\\u00zz\nalso.kept=2\n");
			ControlPropertiesService.setProperty("new", "3");
			assertTrue(Files.readString(control.toPath()).contains("also.kept=2"));
		} finally {
			instance.set(null, paths);
			System.setProperty("user.home", userHome);
			if (override != null)
				System.setProperty(PulseClientPaths.BASEDIR_OVERRIDE, override);
		}
	}

	/**
	 * Types the lines against a service with the one blueprint of stubs/client-server, and checks
	 * the states, refusals and launches that the user sees; the service's address, stopped.
	 */
	private static String walk(File tmp, String blueprint, List<String> expected, String... typed) throws Exception {
		Path service = tmp.toPath().resolve("service");
		Files.createDirectories(service.resolve("blueprints"));
		Files.writeString(service.resolve("accounts.properties"), "dev@example.com=1:secret\n");
		Files.copy(Path.of("stubs/client-server/blueprints", blueprint), service.resolve("blueprints").resolve(blueprint));
		ClientBundleFramework.copy(Path.of("stubs/client-server/repository"), service.resolve("repository"));
		BlueprintServerStandIn server = BlueprintServerStandIn.start(0, service.toFile());
		try {
			String out = ClientBundleFramework.call(tmp, Start.class, tmp, server.getURL(), String.join("\n", typed));
			List<String> seen = Arrays.stream(out.split("\n")).filter(l -> l.startsWith("== ") || l.contains("Refused") || l.startsWith("launch"))
					.collect(Collectors.toList());
			assertEquals(expected, seen, out);
			return server.getURL();
		} finally {
			server.stop();
		}
	}

	/**
	 * Runs the start inside the client bundle with the user's lines as its input, and answers
	 * what it printed.
	 */
	public static class Start implements Callable<String> {

		private final File tmp;
		private final String server;
		private final String typed;

		public Start(File tmp, String server, String typed) {
			this.tmp = tmp;
			this.server = server;
			this.typed = typed;
		}

		@Override
		public String call() throws Exception {
			File data = new File(tmp, "client");
			PulseClientPaths.initializeDirect(data);
			PulseClientProperties.setProperty(CommunicationsServices.SERVER_URL, server);
			System.setProperty("scripts.folder", new File(data, "shortcuts").getPath());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(IApplicationContext.class.getClassLoader(),
					new Class<?>[] { IApplicationContext.class }, (proxy, method, args) -> null);
			new LauncherConsoleApplication(new BufferedReader(new StringReader(typed)), new PrintStream(out, true, StandardCharsets.UTF_8), null)
					.start(context);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}

/*
 * Launches the server as a separate process through the bin/server script, pointing it at the
 * folder DeliveryServerApplication was loaded from and at a throwaway data folder. The test polls
 * the ping URL until the server answers, then a second call of the script with --stop shuts it
 * down. Afterwards it opens the Derby database the server left behind and counts its alerts.
 */
package com.privavik.pulse.server.delivery.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the delivery server with bin/server (Equinox, embedded Derby, a port of 127.0.0.1) from the
 * compiled classes, asks for its ping, stops it with --stop, and finds the "server up" alert in its
 * database.
 */
class DeliveryServerLaunchTest {

	@Test
	void startsAnswersPingStoresItsAlertAndStops(@TempDir File tmp) throws Exception {
		File classes = new File(DeliveryServerApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File data = new File(tmp, "data");
		int port;
		// Binds port 0 to get a free loopback port, then closes the socket so the server can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Process server = serverCommand(classes, tmp, "server.log", "--no-build", "--port", String.valueOf(port), "--data", data.getPath()).start();
		try {
			assertEquals("I'm alive", ping(port, server));
			Process stop = serverCommand(classes, tmp, "stop.log", "--data", data.getPath(), "--stop").start();
			// Each wait is bounded, so a hung server fails the test instead of blocking it; exit
			// code 0 shows that the --stop request ended the server normally.
			assertTrue(stop.waitFor(2, TimeUnit.MINUTES));
			assertTrue(server.waitFor(1, TimeUnit.MINUTES));
			assertEquals(0, server.exitValue());
		} finally {
			// Kills the process on every path; after a clean exit this has no effect.
			server.destroyForcibly();
		}
		// Opened only after the server has exited, since an embedded Derby database is used by one
		// JVM at a time.
		try (Connection db = DriverManager.getConnection("jdbc:derby:" + new File(data, "database") + ";user=sdc;password=sdc");
				ResultSet alerts = db.createStatement().executeQuery("SELECT COUNT(*) FROM PER_ALERT")) {
			alerts.next();
			assertEquals(1, alerts.getInt(1));
		}
	}

	private static ProcessBuilder serverCommand(File classes, File tmp, String log, String... args) {
		String[] command = new String[args.length + 1];
		// Resolved against the working directory, so the test must run from the project root.
		command[0] = new File("bin/server").getAbsolutePath();
		System.arraycopy(args, 0, command, 1, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(tmp, log));
		// The script gets the class folder and a runtime folder under tmp through these
		// environment variables.
		builder.environment().put("SERVER_CLASSES", classes.getPath());
		builder.environment().put("SERVER_RUNTIME", new File(tmp, "runtime").getPath());
		return builder;
	}

	/**
	 * Asks every second for up to three minutes, while the server runs.
	 */
	private static String ping(int port, Process server) throws Exception {
		// A refused connection throws IOException and waits a second before the next try. The
		// first line of a successful answer is returned, and null is returned once 180 tries fail
		// or the process has died.
		for (int i = 0; i < 180 && server.isAlive(); i++) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					new URL("http://127.0.0.1:" + port + "/ws/admin/ping").openStream()))) {
				return reader.readLine();
			} catch (IOException e) {
				Thread.sleep(1000);
			}
		}
		return null;
	}
}

/*
 * Points user.home at a JUnit temporary folder, adds two login items through
 * LinuxPlatformServices, checks the desktop files they produce, then removes one and checks that
 * its file is gone.
 */
package com.privavik.pulse.client.delivery.platform.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workservice agent's autostart checkbox on Linux: ticked, it adds an XDG autostart entry for
 * the agent's command; unticked, it removes the entry again.
 */
class LinuxAutoStartTest {

	@Test
	void loginItemIsAnAutostartEntryOfTheCommand(@TempDir File home) throws Exception {
		// If XDG_CONFIG_HOME were set, the entries would not land under the redirected home, so
		// the test is skipped.
		assumeTrue(System.getenv("XDG_CONFIG_HOME") == null, "the entries go to $XDG_CONFIG_HOME");
		// The previous value is kept and restored in the finally, so other tests see the real home
		// again.
		String previous = System.setProperty("user.home", home.getPath());
		try {
			IAutoStartPlatformServices services = new LinuxPlatformServices();
			File program = new File(home, "my agent");
			Files.writeString(program.toPath(), "#!/bin/sh\n");
			// An empty name gives an entry file and Name of "workservice", and a command with
			// arguments is written unquoted into Exec.
			services.addLoginItem("", "/opt/agent/bin/workservice --data /tmp/ws --no-build");
			// The name "Agent 2" becomes the file Agent_2.desktop, and a program path containing a
			// space is quoted in Exec.
			services.addLoginItem("Agent 2", program.getPath());

			File entry = new File(home, ".config/autostart/workservice.desktop");
			assertEquals("[Desktop Entry]\nType=Application\nName=workservice\nExec=/opt/agent/bin/workservice --data /tmp/ws --no-build\n",
					Files.readString(entry.toPath()));
			assertEquals("Exec=\"" + program.getPath() + "\"",
					Files.readAllLines(new File(home, ".config/autostart/Agent_2.desktop").toPath()).get(3));

			// Removal takes the same name and command as the add and deletes the
			// workservice.desktop file.
			services.removeLoginItem("", "/opt/agent/bin/workservice --data /tmp/ws --no-build");
			assertFalse(entry.exists());
		} finally {
			System.setProperty("user.home", previous);
		}
	}
}

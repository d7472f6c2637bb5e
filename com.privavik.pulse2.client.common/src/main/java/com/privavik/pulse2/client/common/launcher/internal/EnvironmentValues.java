/*
 * A snapshot of the process environment as Properties, with all keys upper-cased, built once when
 * the class loads in the single public instance. It reads System.getenv first. If that throws on
 * Windows, it runs "cmd.exe /c set" and parses the output lines instead.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnvironmentValues extends Properties {

	private static final long serialVersionUID = -999114934137113537L;

	public static final EnvironmentValues instance = new EnvironmentValues();

	private EnvironmentValues() {
		try {
			Map<String, String> envVars = System.getenv();
			for (Map.Entry<String, String> envVar : envVars.entrySet()) {
				// Upper-casing merges names that differ only in case, and whichever one is
				// iterated last wins.
				setProperty(envVar.getKey().toUpperCase(), envVar.getValue());
			}
		} catch (Exception e) {
			Logger
					.getLogger(EnvironmentValues.class.getName())
					.log(Level.WARNING,
							"Unable to use API to access environment variables",
							e);

			// on Windows, fall back to reading the output of "set"
			if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
				try {
					ProcessBuilder pb = new ProcessBuilder();
					pb.command("cmd.exe", "/c", "set");
					// Merging stderr into stdout means one stream drains both. Error lines without
					// a usable "=" are skipped by the parser below.
					pb.redirectErrorStream(true);
					Process p = pb.start();
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(p.getInputStream(), "UTF-8"));
						try {
							String line;
							while ((line = reader.readLine()) != null) {
								int index = line.indexOf("=");
								// A line like "PATH=C:\x" gives key PATH and value C:\x, and a
								// value may itself contain "=". A line that starts with "=" is
								// skipped because its index is 0.
								if (index > 0) {
									setProperty(line.substring(0, index).toUpperCase(),
											line.substring(index + 1));
								}
							}
						} finally {
							reader.close();
						}
						p.waitFor();
					} finally {
						// Runs even when reading fails, so the child's input is closed and the
						// process is destroyed either way.
						p.getOutputStream().close();
						p.destroy();
					}
				} catch (Exception e2) {
					Logger
							.getLogger(EnvironmentValues.class.getName())
							.log(
									Level.WARNING,
									"Unable to use spawned cmd.exe to access environment variables",
									e2);
				}
			}
		}
	}
}

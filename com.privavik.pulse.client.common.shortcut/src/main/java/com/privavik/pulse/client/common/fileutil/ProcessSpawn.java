package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Starts a program in a folder, detached from this process's streams.
 */
public class ProcessSpawn {

	public Process spawn(File directory, List<String> command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(directory);
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		configure(builder);
		return builder.start();
	}

	protected void configure(ProcessBuilder builder) {
	}
}

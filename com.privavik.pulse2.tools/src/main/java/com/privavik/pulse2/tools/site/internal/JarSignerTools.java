package com.privavik.pulse2.tools.site.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Signs jars with the JDK's jarsigner program: the one given to {@link #initialize}, else the one
 * of the running Java. Without either, signing is unsupported.
 */
public class JarSignerTools {

	private File keystore;
	private String storePassword;
	private String alias;
	private String keyPassword;
	private File jarSigner;

	public void initialize(File keystore, String storePassword, String alias, String keyPassword, File jarSignPath) {
		this.keystore = keystore;
		this.storePassword = storePassword;
		this.alias = alias;
		this.keyPassword = keyPassword;
		this.jarSigner = jarSignPath;
	}

	/**
	 * Writes a signed copy of input to output.
	 * @throws UnsupportedOperationException when no jarsigner program is at hand
	 */
	public void signJar(File input, File output) throws IOException, InterruptedException {
		File program = jarSigner;
		if (program == null) {
			String name = File.separatorChar == '\\' ? "jarsigner.exe" : "jarsigner"; //$NON-NLS-1$ //$NON-NLS-2$
			program = new File(System.getProperty("java.home"), "bin/" + name); //$NON-NLS-1$ //$NON-NLS-2$
			if (!program.isFile())
				throw new UnsupportedOperationException("No jarsigner in " + System.getProperty("java.home")); //$NON-NLS-1$
		} else if (program.isDirectory()) {
			program = new File(program, File.separatorChar == '\\' ? "jarsigner.exe" : "jarsigner"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<String> command = new ArrayList<String>();
		command.add(program.getAbsolutePath());
		command.add("-keystore"); //$NON-NLS-1$
		command.add(keystore.getAbsolutePath());
		if (storePassword != null) {
			command.add("-storepass"); //$NON-NLS-1$
			command.add(storePassword);
		}
		if (keyPassword != null) {
			command.add("-keypass"); //$NON-NLS-1$
			command.add(keyPassword);
		}
		command.add("-signedjar"); //$NON-NLS-1$
		command.add(output.getAbsolutePath());
		command.add(input.getAbsolutePath());
		command.add(alias);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null)
				text.append(line).append('\n');
		} finally {
			reader.close();
		}
		if (process.waitFor() != 0)
			throw new IOException("jarsigner failed for " + input + ": " + text); //$NON-NLS-1$
	}
}

/*
 * Base class for one command of the command-line application. A subclass supplies its option tree
 * and its execute step, and may ask for a p2 work area or for the server definition file. Before
 * execute, the application fills httpCredentials, but only when the command needs server settings
 * and a server file was given. The other helpers build file arguments, keep info messages off the
 * console and make a progress monitor that prints start and end lines.
 */
package com.privavik.pulse2.commandline.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli2.Argument;
import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.option.DefaultOption;
import org.apache.commons.cli2.validation.FileValidator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A command of the command-line application, contributed through the
 * <code>com.privavik.pulse2.commandline.common.contributors</code> extension point.
 */
public abstract class AbstractCommandLineContributor {

	/** Credentials per host, from the <code>credentials.HOST.user</code> and <code>.password</code> server settings. */
	protected Map<String, Credentials> httpCredentials = new HashMap<String, Credentials>();

	public abstract DefaultOption getCommandLineOptions();

	public abstract void execute(CommandLine commandLine) throws Exception;

	/** The p2 work area for this command line, or null for the default one. */
	public File getCLIWorkArea(CommandLine commandLine) {
		// A non-null directory is set as eclipse.p2.data.area before execute runs; null leaves the
		// default data area in place.
		return null;
	}

	/** Whether the command reads the server definition file. */
	public boolean needsServerSettings() {
		// When false, the server file is not read even if --server is given, and httpCredentials
		// keeps its initial empty map.
		return false;
	}

	/**
	 * Package-private, so only the application in this package calls it; it replaces the map
	 * rather than merging into it.
	 */
	void setHttpCredentials(Map<String, Credentials> credentials) {
		httpCredentials = credentials;
	}

	protected void setupLogging() {
		Logger root = Logger.getLogger("");
		// The root logger accepts INFO and above, while the loop below raises console handlers to
		// WARNING, so info records reach any other root handlers but not the terminal.
		root.setLevel(Level.INFO);
		for (java.util.logging.Handler h : root.getHandlers())
			if (h instanceof ConsoleHandler)
				h.setLevel(Level.WARNING);
	}

	protected IProgressMonitor newProgressMonitor(final String name) {
		// Prints "name..." when the monitor is made, and its done() prints "name: done"; all other
		// progress calls do nothing, as in NullProgressMonitor.
		System.out.println(name + "...");
		return new NullProgressMonitor() {
			@Override
			public void done() {
				System.out.println(name + ": done");
			}
		};
	}

	protected Argument newInputFileArgument(boolean multiple) {
		return fileArgument("file", new FileValidator(), multiple);
	}

	protected Argument newDirectoryArgument(boolean multiple) {
		// Uses the same kind of validator as file arguments and differs only in the argument name
		// shown in the help.
		return fileArgument("directory", new FileValidator(), multiple);
	}

	protected DefaultOption newOutputFileOption(String name, String description, boolean required) {
		DefaultOptionBuilder option = new DefaultOptionBuilder();
		option.withLongName(name);
		option.withDescription(description);
		option.withRequired(required);
		option.withArgument(fileArgument("file", new FileValidator(), false));
		return option.create();
	}

	private Argument fileArgument(String name, FileValidator validator, boolean multiple) {
		ArgumentBuilder argument = new ArgumentBuilder();
		argument.withName(name);
		// At least one value is required; with multiple false the maximum of one makes it exactly
		// one.
		argument.withMinimum(1);
		if (!multiple)
			argument.withMaximum(1);
		argument.withValidator(validator);
		return argument.create();
	}
}

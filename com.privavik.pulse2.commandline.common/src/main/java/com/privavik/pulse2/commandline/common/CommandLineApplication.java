/*
 * Entry point of the command-line tool: start creates every contributor registered at the
 * extension point and passes the arguments to run, whose result becomes the exit code. run builds
 * a single option group in which exactly one command option must appear, next to the optional
 * --help and --server options. It parses the arguments, then runs the contributor whose option was
 * found. The server file is read only for contributors that ask for it, and reading it also sets
 * system properties and the server client. The exit code is 0 on success and 1 on a parse error, a
 * command failure or no command.
 */
package com.privavik.pulse2.commandline.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.DisplaySetting;
import org.apache.commons.cli2.Group;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.OptionException;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.builder.GroupBuilder;
import org.apache.commons.cli2.commandline.Parser;
import org.apache.commons.cli2.util.HelpFormatter;
import org.apache.commons.cli2.validation.FileValidator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;

/**
 * The command-line application: parses the arguments against the options of every contributed
 * command and runs the one that was given. <code>--server FILE</code> names the server definition
 * file (properties): <code>credentials.HOST.user</code> and <code>credentials.HOST.password</code>
 * give credentials per host, every other key is set as a system property;
 * <code>com.privavik.pulse.common.server.url</code> is the server that actions go to.
 */
public class CommandLineApplication implements IApplication {

	/** The server definition key of the server that actions go to. */
	public static final String SERVER_URL = "com.privavik.pulse.common.server.url";

	public static final String CONTRIBUTORS_EXTENSION_POINT = "com.privavik.pulse2.commandline.common.contributors";

	public Object start(IApplicationContext context) throws Exception {
		// The application arguments may be absent, so the null case is mapped to an empty array
		// below.
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		List<AbstractCommandLineContributor> contributors = new ArrayList<AbstractCommandLineContributor>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
				CONTRIBUTORS_EXTENSION_POINT))
			contributors.add((AbstractCommandLineContributor) element.createExecutableExtension("class"));
		return Integer.valueOf(run(args == null ? new String[0] : args, contributors));
	}

	public void stop() {
	}

	/**
	 * Runs the command that the arguments name; returns the exit code.
	 */
	public static int run(String[] args, List<AbstractCommandLineContributor> contributors) {
		// Maps each command's top-level option back to its contributor, so the option found after
		// parsing selects what to execute.
		Map<Option, AbstractCommandLineContributor> byOption = new HashMap<Option, AbstractCommandLineContributor>();
		GroupBuilder commands = new GroupBuilder();
		commands.withName("command");
		// Together with the maximum below, this makes exactly one command required per invocation;
		// zero or two commands make parse throw OptionException.
		commands.withMinimum(1);
		commands.withMaximum(1);
		for (AbstractCommandLineContributor contributor : contributors) {
			Option option = contributor.getCommandLineOptions();
			byOption.put(option, contributor);
			commands.withOption(option);
		}
		DefaultOptionBuilder server = new DefaultOptionBuilder();
		server.withLongName("server");
		server.withDescription("Server definition file (properties).");
		ArgumentBuilder serverFile = new ArgumentBuilder();
		serverFile.withName("file");
		serverFile.withMinimum(1);
		serverFile.withMaximum(1);
		// Parsing fails when the named server file does not exist.
		serverFile.withValidator(FileValidator.getExistingFileInstance());
		server.withArgument(serverFile.create());
		Option serverOption = server.create();
		DefaultOptionBuilder helpBuilder = new DefaultOptionBuilder();
		helpBuilder.withLongName("help");
		helpBuilder.withDescription("Lists the commands and their options.");
		Option helpOption = helpBuilder.create();

		GroupBuilder all = new GroupBuilder();
		all.withOption(helpOption);
		all.withOption(serverOption);
		all.withOption(commands.create());
		Group group = all.create();
		Parser parser = new Parser();
		parser.setGroup(group);
		// Registering the help option lets --help parse on its own, without the command that the
		// group otherwise requires.
		parser.setHelpOption(helpOption);
		// one line per option, its usage without the options it holds, beside its description
		HelpFormatter help = new HelpFormatter("  ", "  ", "", 100);
		help.getDisplaySettings().remove(DisplaySetting.DISPLAY_GROUP_NAME);
		help.setGroup(group);
		help.getLineUsageSettings().remove(DisplaySetting.DISPLAY_PARENT_CHILDREN);
		help.getLineUsageSettings().remove(DisplaySetting.DISPLAY_GROUP_EXPANDED);
		help.getFullUsageSettings().remove(DisplaySetting.DISPLAY_GROUP_EXPANDED);
		CommandLine commandLine;
		try {
			commandLine = parser.parse(args);
		} catch (OptionException e) {
			System.err.println(e.getMessage());
			help.print();
			// A parse error prints the message and the full help, then exits with 1.
			return 1;
		}
		if (commandLine.hasOption(helpOption)) {
			help.print();
			return 0;
		}
		// The group allows only one command, so at most one entry matches, whatever the HashMap's
		// iteration order.
		for (Map.Entry<Option, AbstractCommandLineContributor> entry : byOption.entrySet()) {
			if (!commandLine.hasOption(entry.getKey()))
				continue;
			AbstractCommandLineContributor contributor = entry.getValue();
			try {
				// Credentials are read only when the command asks for them and --server was given;
				// otherwise the contributor keeps its empty map.
				if (contributor.needsServerSettings() && commandLine.hasOption(serverOption))
					contributor.setHttpCredentials(readServerSettings((File) commandLine.getValue(serverOption)));
				File workArea = contributor.getCLIWorkArea(commandLine);
				if (workArea != null)
					System.setProperty("eclipse.p2.data.area", workArea.getAbsolutePath());
				contributor.execute(commandLine);
				return 0;
			} catch (Exception e) {
				// Any exception from the steps above ends the run with code 1; when getMessage is
				// null, toString is printed instead.
				System.err.println("ERROR: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
				return 1;
			}
		}
		// Reached when none of the registered command options is present in the parsed line.
		return 1;
	}

	/**
	 * For example, credentials.repo.user=u with credentials.repo.password=p gives host "repo" with
	 * Credentials(u, p); a missing password gives a null password. Other keys under credentials.
	 * are skipped, because passwords are read through their user key. Every key outside
	 * credentials. becomes a system property, including the server URL.
	 */
	static Map<String, Credentials> readServerSettings(File file) throws Exception {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			// Closes the stream even when load fails.
			in.close();
		}
		Map<String, Credentials> credentials = new HashMap<String, Credentials>();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith("credentials.") && key.endsWith(".user")) {
				String host = key.substring("credentials.".length(), key.length() - ".user".length());
				credentials.put(host, new Credentials(props.getProperty(key), props.getProperty("credentials." + host
						+ ".password")));
			} else if (!key.startsWith("credentials.")) {
				System.setProperty(key, props.getProperty(key));
			}
		}
		String serverURL = props.getProperty(SERVER_URL);
		if (serverURL != null)
			MaynstallActionServices.getInstance().setMaynstallClient(new MaynstallClient(new URL(serverURL)));
		return credentials;
	}
}

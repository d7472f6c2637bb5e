/*
 * Wires an "installer" command into a larger command-line tool. It declares an option tree where
 * exactly one subcommand is chosen: build, verify, nls, normalize or guid, plus licensemachine and
 * listpayments, which are added only when the launcher is not the one matched by isPrivateLabel.
 * execute turns the parsed options into checked files, target sets and parameter maps, hands them
 * to the build, verify, NLS, normalize, GUID or license tools under a progress monitor, and prints
 * each result. getCLIWorkArea is a separate entry point that picks the metadata work directory for
 * build and verify, creating it if needed and clearing its provisioning catalog.
 */
package com.privavik.pulse.tools.installer;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.tools.installer.license.InstallerGUIDAction;
import com.privavik.pulse.tools.installer.license.InstallerGUIDResult;
import com.privavik.pulse.tools.installer.license.InstallerGUIDTool;
import com.privavik.pulse.tools.installer.license.LicenseMachineTool;
import com.privavik.pulse.tools.installer.license.ListPaymentsResult;
import com.privavik.pulse.tools.installer.license.MachinePrivilegesResult;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.MissingNLSResult;
import com.privavik.pulse.tools.installer.model.NormalizeResult;
import com.privavik.pulse2.commandline.common.AbstractCommandLineContributor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.commons.cli2.builder.GroupBuilder;
import org.apache.commons.cli2.option.DefaultOption;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Contributor for the installer subcommands; it relies on helpers and the httpCredentials field
 * from the base contributor, since none of them is declared in this class.
 */
public class InstallerToolsCommandLineContributor extends
        AbstractCommandLineContributor {

    @Override
    public File getCLIWorkArea(CommandLine commandLine) {
        // The work area lives under the build output directory for --build (targetdir/cache/meta)
        // and under the cache directory for --verify (cachedir/meta); every other subcommand gets
        // null.
        if (commandLine.hasOption("--build")) {
            File targetDir = (File) commandLine.getValue("--targetdir");
            // mkdirs runs only when the path is missing, and a false return from it means the
            // directory could not be made, so the command stops before anything is written.
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    throw new IllegalStateException("Could not create directory specifed in --targetdir");
                }
            }
            // The catalog is cleared before the directory is returned, so each run starts without
            // the provisioning configuration left by the previous run.
            File result = new File(targetDir, "cache/meta");
            cleanCatalog(result);
            return result;
        } else if (commandLine.hasOption("--verify")) {
            File cacheDir = (File) commandLine.getValue("--cachedir");
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    throw new IllegalStateException("Could not create directory specifed in --cachedir");
                }
            }
            // The isFile test comes after the mkdirs step: if the path already exists as a plain
            // file, exists() is true, mkdirs is skipped, and this check is what rejects it.
            if (cacheDir.isFile()) {
                throw new IllegalArgumentException("--cachedir must be a directory");
            }
            File result = new File(cacheDir, "meta");
            cleanCatalog(result);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Deletes the provisioning configuration folder under the given meta directory through
     * PlatformServices; the NullProgressMonitor means no progress is reported for the delete.
     */
    private void cleanCatalog(File metaDir) {
        File catalogFolder = new File(metaDir, "Common/configuration/com.privavik.pulse2.client.common.provisioning");
        PlatformServices instance = PlatformServices.getInstance();
        instance.deleteAll(catalogFolder, new NullProgressMonitor());
    }

	/**
	 * Runs the subcommand given on the parsed command line. The branches are tried in a fixed
	 * order and the first option found wins, although the option group is meant to allow only one
	 * of them. Each branch checks its inputs first, then runs one tool call between
	 * newProgressMonitor and monitor.done(), and finally prints the result.
	 */
	public void execute(CommandLine commandLine) throws Exception {
		setupLogging();
		//mute castor warnings
		Logger.getLogger("org.exolab.castor").setLevel(Level.SEVERE);
		
		// Build branch: the installer XML must exist, and targetdir is created when missing. The
		// target list, parameter map and incremental flag are then passed to BuildInstaller
		// together with the inherited HTTP credentials.
		if (commandLine.hasOption("--build")) {
			File installerFile = (File) commandLine.getValue("--build");
			if (!installerFile.exists()) {
				throw new FileNotFoundException(installerFile.getAbsolutePath() +" does not exist");
			}
	        // With no --target the set stays empty and the label reads "all targets"; the empty
	        // set is what goes to the builder in that case.
	        String targetName = "all targets";
	        Set<String> targets = new HashSet<String>();
			if (commandLine.hasOption("--target")) {
				List values = commandLine.getValues("--target");
				if (!values.isEmpty()) {
				    // The label only goes into the progress message. One or two targets are listed
				    // by name, for example win and mac give "win, mac"; three or more give just a
				    // count such as "3 targets".
				    if (values.size() <= 2) {
		    		    StringBuffer tName = new StringBuffer();
		    		    for (Object v : values) {
		    		        if (tName.length() > 0) {
		    		            tName.append(", ");
		    		        }
		    		        tName.append(v);
		    		    }
		    		    targetName = tName.toString();
		    		} else {
		    			targetName = values.size() + " targets";
		    		}
				}
		    	// The unchecked cast assumes every --target value is a String. The HashSet drops
		    	// duplicates, so the set can end up smaller than the count shown in the label.
		    	for (String v : (List<String>)values) {
		    		targets.add(v);
		    	}
			}
			
			File targetDir = (File) commandLine.getValue("--targetdir");
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    throw new IllegalStateException("Could not create directory specifed in --targetdir");
                }
            }
            if (targetDir.isFile()) {
                throw new IllegalArgumentException("--targetdir must be a directory");
            }
			
			Map<String, String> parameters = new HashMap<String, String>();
            if (commandLine.hasOption("--parameters")) {
                for (String pair : (List<String>)commandLine.getValues("--parameters")) {
                    // split drops trailing empty strings, so "k=v" gives two parts, while "k="
                    // gives one part and "a=b=c" gives three; both of those are rejected. "=v"
                    // gives an empty key with value "v" and is accepted.
                    String[] parts = pair.split("=");
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("--parameters must be key=value pairs");
                    }
                    // A repeated key overwrites the earlier one, so the last key=value pair given
                    // for a key wins.
                    parameters.put(parts[0], parts[1]);
                }
            }
            
            // Incremental is a plain flag: true only when --incremental is present.
            boolean incremental = commandLine.hasOption("--incremental");
            
			IProgressMonitor monitor = newProgressMonitor("Building installers for " + targetName);
			// The builder runs synchronously, and monitor.done() is only reached if it returns. An
			// exception from the builder goes out of execute without the monitor being closed.
			InstallerBuildResult result = BuildInstaller.buildInstaller(installerFile, targets, targetDir, parameters, incremental, httpCredentials, monitor);
			monitor.done();
			displayResult(result);
			
		} else if (commandLine.hasOption("--verify")) {
            // Verify branch: it handles the file check, target label, target set and parameter
            // parsing in the same way as build, but uses cachedir in place of targetdir and has no
            // incremental flag.
            File installerFile = (File) commandLine.getValue("--verify");
            if (!installerFile.exists()) {
                throw new FileNotFoundException(installerFile.getAbsolutePath() +" does not exist");
            }
            String targetName = "all targets";
            Set<String> targets = new HashSet<String>();
            if (commandLine.hasOption("--target")) {
                List values = commandLine.getValues("--target");
                if (!values.isEmpty()) {
                    if (values.size() <= 2) {
                        StringBuffer tName = new StringBuffer();
                        for (Object v : values) {
                            if (tName.length() > 0) {
                                tName.append(", ");
                            }
                            tName.append(v);
                        }
                        targetName = tName.toString();
                    } else {
                        targetName = values.size() + " targets";
                    }
                }
                for (String v : (List<String>)values) {
                    targets.add(v);
                }
            }
            
            File cacheDir = (File) commandLine.getValue("--cachedir");
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    throw new IllegalStateException("Could not create directory specifed in --cachedir");
                }
            }
            if (cacheDir.isFile()) {
                throw new IllegalArgumentException("--cachedir must be a directory");
            }
            
            Map<String, String> parameters = new HashMap<String, String>();
            if (commandLine.hasOption("--parameters")) {
                for (String pair : (List<String>)commandLine.getValues("--parameters")) {
                    String[] parts = pair.split("=");
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("--parameters must be key=value pairs");
                    }
                    parameters.put(parts[0], parts[1]);
                }
            }

            IProgressMonitor monitor = newProgressMonitor("Verifying XML for " + targetName);
            // The fifth argument of verifyInstallerFile is passed as null here.
            BaseResult result = VerifyInstaller.verifyInstallerFile(installerFile, cacheDir, targets, parameters, null, monitor);
            monitor.done();
            displayResult(result);
            
        } else if (commandLine.hasOption("--nls")) {
            // NLS branch: it reads a single --target as a String, because this subcommand handles
            // only one target per run. It then prepares the cache directory and parameters, and
            // does real work only when --missing is also given.
            File installerFile = (File) commandLine.getValue("--nls");
            if (!installerFile.exists()) {
                throw new FileNotFoundException(installerFile.getAbsolutePath() +" does not exist");
            }
            // If --target is not given, getValue returns null and null is what goes to
            // generateMissingNLSKeys.
            String targetName = (String) commandLine.getValue("--target");
            
            File cacheDir = (File) commandLine.getValue("--cachedir");
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    throw new IllegalStateException("Could not create directory specifed in --cachedir");
                }
            }
            if (cacheDir.isFile()) {
                throw new IllegalArgumentException("--cachedir must be a directory");
            }
            
            Map<String, String> parameters = new HashMap<String, String>();
            if (commandLine.hasOption("--parameters")) {
                for (String pair : (List<String>)commandLine.getValues("--parameters")) {
                    String[] parts = pair.split("=");
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("--parameters must be key=value pairs");
                    }
                    parameters.put(parts[0], parts[1]);
                }
            }
            
            // Without --missing, the branch only checks the input file, the cache directory and
            // the parameters, and then ends with nothing printed.
            if (commandLine.hasOption("--missing")) {
                String targetNames = "";
                SortedSet<String> locales = new TreeSet<String>();
                List values = commandLine.getValues("--locales");
                // At least one locale is required, so the branch throws when --locales gives no
                // values. The option itself is declared as not required, which is why the check is
                // made here.
                if (values.isEmpty()) {
                    throw new IllegalArgumentException("you must provide at least one locale");
                }
                // Same labelling rule as for targets: "en_US, es_MX" for two locales, "3 locales"
                // for three or more.
                if (values.size() <= 2) {
                    StringBuffer tName = new StringBuffer();
                    for (Object v : values) {
                        if (tName.length() > 0) {
                            tName.append(", ");
                        }
                        tName.append(v);
                    }
                    targetNames = tName.toString();
                } else {
                    targetNames = values.size() + " locales";
                }
                // The TreeSet sorts the locales and removes duplicates before they go to the
                // generator.
                for (String v : (List<String>)values) {
                    locales.add(v);
                }

                boolean includeImages = commandLine.hasOption("--includeimages");
                
                File output = (File) commandLine.getValue("--output");
                // The output must be a file path, so an existing directory is rejected; a path
                // that does not exist yet passes this check.
                if (output.isDirectory()) {
                    throw new FileNotFoundException(output.getAbsolutePath() + " is a directory; a file was expected");
                }

                IProgressMonitor monitor = newProgressMonitor("Generating missing translations for " + targetNames);
                MissingNLSResult result = InstallerDefinitionServices.generateMissingNLSKeys(installerFile, targetName, locales, includeImages, cacheDir, parameters, output, monitor);
                monitor.done();
                displayResult(result);
            }
        } else if (commandLine.hasOption("--normalize")) {
            // Normalize branch: values that are not File objects are skipped without error. Each
            // remaining file must exist, and the ArrayList keeps them in the order given on the
            // command line.
            List values = commandLine.getValues("--normalize");
            List<File> files = new ArrayList<File>();
            for (Object obj : values) {
                if (!(obj instanceof File)) {
                    continue;
                }
                File file = (File) obj;
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getAbsolutePath() +" does not exist");
                }
                files.add(file);
            }
            File output = (File) commandLine.getValue("--output");
            if (output.isDirectory()) {
                throw new FileNotFoundException(output.getAbsolutePath() + " is a directory; a file was expected");
            }
            IProgressMonitor monitor = newProgressMonitor("Normalizing XML");
            // The files go to normalize as an array in command-line order, together with a single
            // output file that must not be an existing directory.
            NormalizeResult result = InstallerDefinitionServices.normalize(files.toArray(new File[files.size()]), output, monitor);
            monitor.done();
            displayResult(result);
        } else if (commandLine.hasOption("--guid")) {
        	// InstallerGUIDAction.from decides from the command line whether to allocate or
        	// authorize, and the users are collected before the switch for both cases.
        	InstallerGUIDAction guidAction = InstallerGUIDAction.from(commandLine);
        	List<String> users = getUsers(commandLine);
        	IProgressMonitor monitor = null;
        	InstallerGUIDResult result = null;
        	switch (guidAction) {
        	case AUTHORIZE:
        		monitor = newProgressMonitor("Authorizing Use of Installer GUID");
        		// The GUID is the argument of --authorize itself, looked up through the Option
        		// object rather than the option name.
        		String guid = (String) commandLine.getValue(commandLine.getOption("--authorize"));
        		result = new InstallerGUIDTool().authorize(users, guid, monitor); 
        		break;
        	case ALLOCATE:
        		monitor = newProgressMonitor("Allocating Installer GUID");
        		result = new InstallerGUIDTool().allocate(users, monitor);
        		break;
        	// The default case throws before monitor is used, so monitor is never null when done()
        	// is called after the switch.
        	default:
        		throw new IllegalArgumentException("--authorize or --allocate must be specified");
        	}

			monitor.done();
			displayResult(result);
			
        } else if (commandLine.hasOption("--licensemachine")) {
			// Payment id and machine alias are read the same way whether --authorize or --revoke
			// follows, because both children declare the same --payment and --machinealias
			// options.
			String paymentId = (String) commandLine.getValue("--payment");
			String machineAlias = (String) commandLine.getValue("--machinealias");
			MachinePrivilegesResult result = null;
			// The GRANT or REVOKE action is chosen from whichever of --authorize and --revoke is
			// present; the modifyMachinePrivileges call is otherwise the same.
			if (commandLine.hasOption("--authorize")) {
				IProgressMonitor monitor = newProgressMonitor("Granting Machine Build Rights");
				result = LicenseMachineTool.modifyMachinePrivileges(paymentId, machineAlias, LicenseMachineTool.PrivilegesAction.GRANT, monitor);
				monitor.done();
			} else if (commandLine.hasOption("--revoke")) {
				IProgressMonitor monitor = newProgressMonitor("Revoking Machine Build Rights");
				result = LicenseMachineTool.modifyMachinePrivileges(paymentId, machineAlias, LicenseMachineTool.PrivilegesAction.REVOKE, monitor);
				monitor.done();
			}
			// result is still null here when neither --authorize nor --revoke was given.
			displayResult(result);
			
        } else if (commandLine.hasOption("--listpayments")) {
        	// Lists payments through LicenseMachineTool; this branch takes no arguments of its
        	// own.
        	IProgressMonitor monitor = newProgressMonitor("Listing Payments");
        	ListPaymentsResult result = LicenseMachineTool.listPayments(monitor);
			monitor.done();
			displayResult(result);
        }
	}

	/**
	 * Copies the --users values into a new List<String>. If a value is not a String, the unchecked
	 * cast fails with a ClassCastException during the loop; with no values the list is empty.
	 */
	private List<String> getUsers(CommandLine commandLine) {
		List values = commandLine.getValues(commandLine.getOption("--users"));
		ArrayList<String> result = new ArrayList<String>();
		for (String user : (List<String>)values) {
			result.add(user);
		}
		return result;
	}

	/**
	 * Collects the result's printed form in memory and then writes it to standard output in one
	 * println.
	 */
	private void displayResult(final BaseResult result) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		result.displayResult(printWriter);
		// The flush makes sure everything printed has reached the StringWriter before toString
		// reads it.
		printWriter.flush();
		System.out.println(writer.toString());
	}

    /**
     * Builds the option tree. The top-level group accepts exactly one child because its minimum
     * and maximum are both 1. That group is wrapped in an "installer" option, so every subcommand
     * sits below it.
     */
    @Override
    public DefaultOption getCommandLineOptions() {

        GroupBuilder builder = new GroupBuilder();
        builder.withMaximum(1);
        builder.withMinimum(1);
        
            DefaultOptionBuilder build = new DefaultOptionBuilder();
            build.withLongName("build");
            build.withDescription("Build an installer.");
            build.withArgument(newInputFileArgument(false));

                GroupBuilder buildBuilder = new GroupBuilder();
                
                    DefaultOptionBuilder target = new DefaultOptionBuilder();
                    target.withLongName("target");
                    target.withDescription("Target from XML file to build.");
                    ArgumentBuilder targetArgument = new ArgumentBuilder();
                    targetArgument.withMinimum(1);
                    targetArgument.withMaximum(1);
                    targetArgument.withName("target");
                    // withRequired(true) makes --target mandatory under --build, and the argument
                    // accepts exactly one value per occurrence.
                    target.withRequired(true);
                    target.withArgument(targetArgument.create());
                    buildBuilder.withOption(target.create());

                    DefaultOptionBuilder targetdir = new DefaultOptionBuilder();
                    targetdir.withLongName("targetdir");
                    // targetdir is marked required here, and execute and getCLIWorkArea both read
                    // it without a null check.
                    targetdir.withRequired(true);
                    targetdir.withDescription("Optional base directory to output installers, if not specified current working directory will be used, if relative the current working directory wil be used as a base.");
                    targetdir.withArgument(newDirectoryArgument(false));
                    buildBuilder.withOption(targetdir.create());
                    
                    DefaultOptionBuilder parametersOption = new DefaultOptionBuilder();
                    parametersOption.withLongName("parameters");
                    parametersOption.withDescription("Optional list of parameters (key=value pairs), values will override he value if also defined in the XML.");
                    ArgumentBuilder parametersArgument = new ArgumentBuilder();
                    // No maximum is set, so --parameters accepts one or more key=value values,
                    // which execute then splits on "=".
                    parametersArgument.withMinimum(1);
                    parametersArgument.withName("parameter");
                    parametersOption.withRequired(false);
                    parametersOption.withArgument(parametersArgument.create());
                    buildBuilder.withOption(parametersOption.create());
                    
                    DefaultOptionBuilder incrementalOption = new DefaultOptionBuilder();
                    incrementalOption.withLongName("incremental");
                    incrementalOption.withDescription("Enables incremental building which can greatly reduce installer build time.");
                    // incremental has no argument; execute only checks whether it is present.
                    buildBuilder.withOption(incrementalOption.create());

            build.withChildren(buildBuilder.create());
            builder.withOption(build.create());
            
            DefaultOptionBuilder verify = new DefaultOptionBuilder();
            verify.withLongName("verify");
            verify.withDescription("Verify the contents of an XML file.");
            verify.withArgument(newInputFileArgument(false));

                GroupBuilder verifyBuilder = new GroupBuilder();
                
                    DefaultOptionBuilder target2 = new DefaultOptionBuilder();
                    target2.withLongName("target");
                    target2.withDescription("Target from XML file to verify.");
                    ArgumentBuilder targetArgument2 = new ArgumentBuilder();
                    targetArgument2.withMinimum(1);
                    targetArgument2.withMaximum(1);
                    targetArgument2.withName("target");
                    // --target and --cachedir are both required under --verify, matching how
                    // execute and getCLIWorkArea read them directly.
                    target2.withRequired(true);
                    target2.withArgument(targetArgument2.create());
                    verifyBuilder.withOption(target2.create());

                    DefaultOptionBuilder cachedir = new DefaultOptionBuilder();
                    cachedir.withLongName("cachedir");
                    cachedir.withRequired(true);
                    cachedir.withDescription("Cache directory to remember artifacts to avoid downloading software on each run of verify.");
                    cachedir.withArgument(newDirectoryArgument(false));
                    verifyBuilder.withOption(cachedir.create());
                    
                    DefaultOptionBuilder parametersOption2 = new DefaultOptionBuilder();
                    parametersOption2.withLongName("parameters");
                    parametersOption2.withDescription("Optional list of parameters (key=value pairs), values will override he value if also defined in the XML.");
                    ArgumentBuilder parametersArgument2 = new ArgumentBuilder();
                    parametersArgument2.withMinimum(1);
                    parametersArgument2.withName("parameter");
                    parametersOption2.withRequired(false);
                    parametersOption2.withArgument(parametersArgument2.create());
                    verifyBuilder.withOption(parametersOption2.create());

            verify.withChildren(verifyBuilder.create());
            builder.withOption(verify.create());

            DefaultOptionBuilder nls = new DefaultOptionBuilder();
            nls.withLongName("nls");
            nls.withDescription("Functions to support internationalization");
            nls.withArgument(newInputFileArgument(false));
            
                GroupBuilder nlsBuilder = new GroupBuilder();

                    DefaultOptionBuilder target3 = new DefaultOptionBuilder();
                    target3.withLongName("target");
                    target3.withDescription("Target to find missing NLS translations, can only be done 1 at a time");
                    ArgumentBuilder targetArgument3 = new ArgumentBuilder();
                    // Only a maximum of one is set here, and no minimum, unlike the build and
                    // verify target arguments.
                    targetArgument3.withMaximum(1);
                    targetArgument3.withName("target");
                    target3.withRequired(true);
                    target3.withArgument(targetArgument3.create());
                    nlsBuilder.withOption(target3.create());

                    DefaultOptionBuilder cachedir3 = new DefaultOptionBuilder();
                    cachedir3.withLongName("cachedir");
                    cachedir3.withRequired(true);
                    cachedir3.withDescription("Cache directory to remember artifacts to avoid downloading software on each run of verify.");
                    cachedir3.withArgument(newDirectoryArgument(false));
                    nlsBuilder.withOption(cachedir3.create());
                	
                    DefaultOptionBuilder parametersOption3 = new DefaultOptionBuilder();
                    parametersOption3.withLongName("parameters");
                    parametersOption3.withDescription("Optional list of parameters (key=value pairs), values will override he value if also defined in the XML.");
                    ArgumentBuilder parametersArgument3 = new ArgumentBuilder();
                    parametersArgument3.withMinimum(1);
                    parametersArgument3.withName("parameter");
                    parametersOption3.withRequired(false);
                    parametersOption3.withArgument(parametersArgument3.create());
                    nlsBuilder.withOption(parametersOption3.create());
                    
                    DefaultOptionBuilder missing = new DefaultOptionBuilder();
                    missing.withLongName("missing");
                    missing.withDescription("Write non-translated configuration keys to the output file for the given locale");
                
                        // The children of --missing: the locale list, the includeimages flag and a
                        // required output file. execute only reads them when --missing is present.
                        GroupBuilder missingBuilder = new GroupBuilder();
                        
                        DefaultOptionBuilder locales = new DefaultOptionBuilder();
                        locales.withLongName("locales");
                        locales.withDescription("List of locales (e.g. en_US, es_MX) to build the output for");
                        ArgumentBuilder localeArgument = new ArgumentBuilder();
                        localeArgument.withMinimum(1);
                        localeArgument.withName("locale");
                        // Declared as optional; the check that at least one locale is given
                        // happens in execute.
                        locales.withRequired(false);
                        locales.withArgument(localeArgument.create());
                        missingBuilder.withOption(locales.create());
                        
                        DefaultOptionBuilder includeImages = new DefaultOptionBuilder();
                        includeImages.withLongName("includeimages");
                        includeImages.withDescription("Include images as part of the generation");
                        missingBuilder.withOption(includeImages.create());
                        
                        missingBuilder.withOption(newOutputFileOption("output", "Output file location", true));
                    
                    missing.withChildren(missingBuilder.create());
                    nlsBuilder.withOption(missing.create());

            nls.withChildren(nlsBuilder.create());
            builder.withOption(nls.create());
            
            DefaultOptionBuilder normalize = new DefaultOptionBuilder();
            normalize.withLongName("normalize");
            normalize.withDescription("Sort and merge multiple files, precedence will be given to files at the end of the list.");
            // --normalize takes its input files as the argument, with true passed to
            // newInputFileArgument where the other subcommands pass false. Its only child is the
            // required output file.
            normalize.withArgument(newInputFileArgument(true));
            
                GroupBuilder normalizeBuilder = new GroupBuilder();
                
                normalizeBuilder.withOption(newOutputFileOption("output", "Output file location", true));
                
            normalize.withChildren(normalizeBuilder.create());
            builder.withOption(normalize.create());
            
            DefaultOptionBuilder guid = new DefaultOptionBuilder();
            guid.withLongName("guid");
            guid.withDescription("Allocate/Authorize GUID");
            
            	GroupBuilder guidGroup = new GroupBuilder();
            	// Exactly one of --allocate and --authorize must be chosen under --guid.
            	guidGroup.withMinimum(1);
            	guidGroup.withMaximum(1);
            	
	                DefaultOptionBuilder allocate = new DefaultOptionBuilder();
	                allocate.withRequired(false);
                    allocate.withLongName("allocate");
                    allocate.withDescription("allocate a new OneInstall GUID");
                    
	                    DefaultOptionBuilder usersOption = new DefaultOptionBuilder();
	                    usersOption.withLongName("users");
	                    usersOption.withRequired(false);
	                    usersOption.withDescription("Users that will be authorized to use the GUID to generate installers");
	                    ArgumentBuilder usersArgument = new ArgumentBuilder();
	                    // With a space as the subsequent separator, a single --users value that
	                    // contains spaces is split into several user entries.
	                    usersArgument.withSubsequentSeparator(' ');
	                    usersArgument.withMinimum(1);
	                	usersOption.withArgument(usersArgument.create());
	                	GroupBuilder usersBuilder = new GroupBuilder();
	                	usersBuilder.withOption(usersOption.create());
	                	allocate.withChildren(usersBuilder.create());

                guidGroup.withOption(allocate.create());

	                DefaultOptionBuilder authorize = new DefaultOptionBuilder();
	                authorize.withLongName("authorize");
	                authorize.withDescription("authorize OneInstall GUID to users");
	                authorize.withRequired(false);
                    
	                    DefaultOptionBuilder users = new DefaultOptionBuilder();
	                    users.withLongName("users");
	                    users.withRequired(false);
	                    users.withDescription("Users that will be authorized to use the GUID to generate installers");
	                    ArgumentBuilder usersArgument2 = new ArgumentBuilder();
	                    usersArgument2.withSubsequentSeparator(' ');
	                    usersArgument2.withMinimum(1);
	                	users.withArgument(usersArgument2.create());
	                	// This second withRequired call overrides the earlier false, so --users is
	                	// mandatory under --authorize but stays optional under --allocate.
	                	users.withRequired(true);
	                	GroupBuilder usersBuilder2 = new GroupBuilder();
	                	usersBuilder2.withOption(users.create());

	                	// The --authorize argument holds the GUID to authorize and needs at least
	                	// one value; execute reads it with getValue.
	                	ArgumentBuilder guidArgument = new ArgumentBuilder();
	                	guidArgument.withMinimum(1);
	                	authorize.withArgument(guidArgument.create());
	                	authorize.withChildren(usersBuilder2.create());
                    
                guidGroup.withOption(authorize.create());

                guid.withChildren(guidGroup.create());

                builder.withOption(guid.create());

    	// addPrivateOptions runs only when isPrivateLabel returns false, so licensemachine and
    	// listpayments appear in every other launcher.
    	if (!isPrivateLabel()) {
    	    addPrivateOptions(builder);
    	}

        DefaultOptionBuilder group = new DefaultOptionBuilder();
        group.withLongName("installer");
        group.withDescription("Build an installer or verify an XML file");
        
        group.withChildren(builder.create());
        
        return group.create();
    }

    /**
     * Returns true when either the eclipse.launcher or the eclipse.launcher.name system property
     * contains the marker text. When a property is missing it is null and that test is skipped, so
     * false is returned only when neither property matches.
     */
    private boolean isPrivateLabel() {
    	String launcherVMpath = System.getProperty("eclipse.launcher");
    	if (launcherVMpath != null && launcherVMpath.indexOf("pulse-privatelabel-cli") >= 0) {
    		return true;
    	}
    	
    	String launcherMainClass = System.getProperty("eclipse.launcher.name");
    	if (launcherMainClass != null && launcherMainClass.indexOf("pulse-privatelabel-cli") >= 0) {
    		return true;
    	}
    	
    	return false;
    }
    
	/**
	 * Adds licensemachine, with exactly one of authorize or revoke, and listpayments to the
	 * top-level group, where they become further one-of choices.
	 */
	private void addPrivateOptions(GroupBuilder builder) {
		
		DefaultOptionBuilder licenseMachine = new DefaultOptionBuilder();
		licenseMachine.withLongName("licensemachine");
		licenseMachine.withDescription("Manage build licenses per machine.");
		
			GroupBuilder processBuilder = new GroupBuilder();
			
				DefaultOptionBuilder authorize = new DefaultOptionBuilder();
				authorize.withLongName("authorize");
				authorize.withDescription("Grant a machine the ability to build installers.");
				// Each child gets its own group from a fresh createPaymentAndMachineAliasGroup
				// call, so authorize and revoke each hold their own payment and machinealias
				// options.
				authorize.withChildren(createPaymentAndMachineAliasGroup().create());
			
			processBuilder.withOption(authorize.create());
			
				DefaultOptionBuilder revoke = new DefaultOptionBuilder();
				revoke.withLongName("revoke");
				revoke.withDescription("Revoke a machine's ability to build installers.");
				revoke.withChildren(createPaymentAndMachineAliasGroup().create());
			
			processBuilder.withOption(revoke.create());
			processBuilder.withMinimum(1);
			processBuilder.withMaximum(1);
			
		licenseMachine.withChildren(processBuilder.create());
		
		builder.withOption(licenseMachine.create());
		
		DefaultOptionBuilder listPayments = new DefaultOptionBuilder();
		listPayments.withLongName("listpayments");
		listPayments.withDescription("List the payments for this user");

		builder.withOption(listPayments.create());
	}
	
	/**
	 * Builds a new group holding --payment and --machinealias, each taking exactly one value.
	 * Neither option is marked required, so execute may read null for either.
	 */
	private GroupBuilder createPaymentAndMachineAliasGroup() {
		GroupBuilder processBuilder = new GroupBuilder();
		
		DefaultOptionBuilder payment = new DefaultOptionBuilder();
		payment.withLongName("payment");
		payment.withDescription("The payment id which defines a pool of licenses to draw from.");
		ArgumentBuilder paymentArg = new ArgumentBuilder();
		paymentArg.withMinimum(1);
		paymentArg.withMaximum(1);
		paymentArg.withName("id");
		payment.withArgument(paymentArg.create());
		processBuilder.withOption(payment.create());
		
		DefaultOptionBuilder machineAlias = new DefaultOptionBuilder();
		machineAlias.withLongName("machinealias");
		machineAlias.withDescription("Your name for this machine.");
		ArgumentBuilder machineAliasArg = new ArgumentBuilder();
		machineAliasArg.withMinimum(1);
		machineAliasArg.withMaximum(1);
		machineAliasArg.withName("name");
		machineAlias.withArgument(machineAliasArg.create());
		processBuilder.withOption(machineAlias.create());
		
		return processBuilder;
	}
	
	/**
	 * Returns true for every subcommand, including --normalize, which does its work on local files
	 * only.
	 */
	public boolean needsServerSettings() {
	    return true;
	}
}

/*
 * Provisioning action that points the launcher at a Java VM found under a runtime unit's home, and
 * restores the previous VM on undo. execute does nothing unless the profile holds a configuration
 * unit for this unit's exact version with java.runtime set to true. It then expands an @artifact
 * prefix in jvmHome to the unit's artifact path, picks a launcher target for the operating system
 * and checks that the target exists. The prior JVM goes into the memento before the new one is
 * written to launcher data and InterceptingEngine, and undo writes the memento value to both.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.InterceptingEngine;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.actions.Messages;
import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.osgi.util.NLS;

/**
 * Sets the Java VM
 */
public class SetVMAction extends ProvisioningAction {

	private static final String JAVA = "java"; //$NON-NLS-1$
	private static final String JAVAW_EXE = "javaw.exe"; //$NON-NLS-1$
	private static final String JAVA_EXE = "java.exe"; //$NON-NLS-1$
	private static final String CONSOLE_ARG = "-console"; //$NON-NLS-1$
	/**
	 * The client jvm.dll is resolved under bin or jre/bin, and is used on Windows unless javaw.exe
	 * exists and a dll path fails isLatinChars.
	 */
	private static final String WIN32_CLIENT_JVM_DLL = "client/jvm.dll"; //$NON-NLS-1$
	private static final String JAVA_BIN_DIR = "bin"; //$NON-NLS-1$

	private static final String OS_MACOSX = "macosx"; //$NON-NLS-1$
	private static final String MACOSX_LIB = "jli/libjli.dylib"; //$NON-NLS-1$
	private static final String JRE_DIR = "jre/"; //$NON-NLS-1$

	// arguments instruct installation how to override default selection logic
	private static final String JVM_EXEC = "jvmExec"; //$NON-NLS-1$
	private static final String LIB_DIR = "lib"; //$NON-NLS-1$
	private static final String OS_WIN32 = "win32";


	public static final String ID = "setVM";
	public static final String PARM_JVM_HOME = "jvmHome";

	public IStatus execute(Map parms) {
		// If the unit has no matching runtime configuration, execute returns OK and leaves the
		// launcher data and the memento untouched.
		if (!isRuntime(parms))
			// do nothing
			return Status.OK_STATUS;

		Manipulator manipulator = (Manipulator) parms.get("manipulator");

		String programArg = (String) parms.get("jvmHome");
		if (programArg == null)
			return Util.createError("Missing parameter programArg for setVM"); //$NON-NLS-1$


		// A value of exactly @artifact becomes the unit's first artifact path, and a longer value
		// keeps its suffix: @artifact/jre with the artifact at /p/a.jre_1.8.0 gives
		// /p/a.jre_1.8.0/jre. A failed lookup returns the CoreException's status instead of
		// throwing.
		if ("@artifact".equals(programArg)) { //$NON-NLS-1$
			try {
				programArg = resolveArtifactParam(parms);
			} catch (CoreException e) {
				return e.getStatus();
			}
		} else if (programArg.startsWith("@artifact")) { //$NON-NLS-1$
			String appendix = programArg.substring("@artifact".length());
			try {
				programArg = resolveArtifactParam(parms) + appendix;
			} catch (CoreException e) {
				return e.getStatus();
			}
		}


		LauncherData launcherData = manipulator.getLauncherData();

		File javaExecutable = null;
		File javaHome = new File(programArg);
		// A path that names an existing file is used as the executable itself, with no OS-specific
		// probing.
		if (javaHome.exists() && javaHome.isFile())
			javaExecutable = javaHome;
		else {
			File jvmDir = new File(programArg, JAVA_BIN_DIR);
			File jreJvmDir = new File(programArg, JRE_DIR + JAVA_BIN_DIR);
			if (isWindows()) {								
				File clientDll = new File(jvmDir, WIN32_CLIENT_JVM_DLL);
				File jreClientDll = new File(jreJvmDir, WIN32_CLIENT_JVM_DLL);
				File w = new File(jreJvmDir, JAVAW_EXE);
				if (!w.exists())
					w = new File(jvmDir, JAVAW_EXE);
						
				// do not use dll if home path consists of non-latin characters 
				if (w.exists()
						&& (!isLatinChars(clientDll.getAbsolutePath()) || !isLatinChars(jreClientDll.getAbsolutePath()))) {						
					// This is reached when javaw.exe exists and either dll path contains a control
					// character or a char above 255. For example, a home under a Cyrillic folder
					// selects javaw.exe even when jvm.dll is present.
					javaExecutable = w;
				}
				else if (clientDll.exists()) {
					javaExecutable = clientDll;
				}
				else if (jreClientDll.exists()) {
					javaExecutable = jreClientDll;
				}
				else {
					//look at program arguments to decide which java executable to use
                    String[] args = launcherData.getProgramArgs();
                    // With no dll present, a -console program argument selects bin/java.exe and
                    // anything else selects bin/javaw.exe. The existence check below covers both.
                    for (int i = 0; i < args.length; i++) {
                        if (CONSOLE_ARG.equals(args[i])) {
                            javaExecutable = new File(jvmDir, JAVA_EXE);
                            break;
                        }
                    }
                    if (javaExecutable == null) {
                        //if no console arg then this is a GUI app, just launch javaw.
                        javaExecutable = new File(jvmDir, JAVAW_EXE); 
                    }
					
				}
			} else {
				if (isOSX()) {
					// jvmExec is a path relative to the home. If that file is missing, the default
					// macOS search is used instead.
					if (parms.containsKey(JVM_EXEC)) {
						javaExecutable = calculateOSXJVMExec(parms, programArg, jvmDir); 
					}
					else {
						javaExecutable = calculateOSXNoJVMExec(programArg, jvmDir); 
					}
				}
				else {
					javaExecutable = new File(jvmDir, JAVA); //fallback
				}
			}
		}

		// A missing target throws IllegalArgumentException before the memento is written, so
		// nothing is recorded for undo.
		javaExecutable = javaExecutable.getAbsoluteFile();
		//validate the java virtual machine exists
		if (!javaExecutable.exists())
			throw new IllegalArgumentException("The specified Java VM, " + javaExecutable.getAbsolutePath() + ", does not exist.");
		
		// InterceptingEngine's per-profile value takes precedence over launcher data when
		// recording the JVM that undo will restore.
		File currentJvm = null;
		String profileID = getProfileId(parms);
		if (profileID != null)
			currentJvm =InterceptingEngine.workwaroundGetVMForProfileID(profileID);
		if (currentJvm == null)
			currentJvm = launcherData.getJvm();		
		if (currentJvm != null)
			getMemento().put(PARM_JVM_HOME, currentJvm.getAbsolutePath());
		launcherData.setJvm(javaExecutable.getAbsoluteFile());
		if (profileID != null) 
			InterceptingEngine.workaroundSetVMForProfileID(profileID, javaExecutable);
		
		return Status.OK_STATUS;
	}


	private File calculateOSXJVMExec(Map parms, String programArg, File jvmDir) {
		File javaExecutable;
		String jvmExec = (String) parms.get(JVM_EXEC);
		javaExecutable = new File(programArg, jvmExec);
		if (javaExecutable.exists())
			return javaExecutable;
		
		return calculateOSXNoJVMExec(programArg,jvmDir);
	}


	/**
	 * Tries lib/jli/libjli.dylib, then jre/lib/jli/libjli.dylib, and returns bin/java unchecked
	 * when neither exists.
	 */
	private File calculateOSXNoJVMExec(String programArg, File jvmDir) {
		File javaExecutable;
		// default scenario
		File lib = new File(programArg, LIB_DIR); 
		File jreLib = new File(programArg, JRE_DIR + LIB_DIR);
		
		// logic is to select JVM dll file on MacOSX
		File libJLI = new File(lib, MACOSX_LIB);
		File libJLIJre = new File(jreLib, MACOSX_LIB);
		
		if (libJLI.exists()) {
			javaExecutable = libJLI;
		} else if (libJLIJre.exists()) {
			javaExecutable = libJLIJre;
		} else {  // fall back scenario
			javaExecutable = new File(jvmDir, JAVA);
		}
		
		return javaExecutable;
	}


	@SuppressWarnings("unchecked")
	private String getProfileId(Map parms) {
		Set keys = parms.keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (!"profile".equals(element.toString()))
				continue;
			IProfile profile = (IProfile) parms.get(element);
			return profile.getProfileId();
		}
		return null;
	}

	public IStatus undo(Map parms) {
		Manipulator manipulator = (Manipulator) parms.get("manipulator");
		File saved = null;
		// A missing memento entry sets the JVM to null, both in launcher data and for the profile
		// in InterceptingEngine.
		String value = (String) getMemento().get(PARM_JVM_HOME);
		if (value != null)
			saved = new File(value);
		LauncherData launcherData = manipulator.getLauncherData();
		launcherData.setJvm(saved);
		String profileID = getProfileId(parms);
		if (profileID != null)
			InterceptingEngine.workaroundSetVMForProfileID(profileID, saved);		
		return Status.OK_STATUS;
	}

	private boolean isWindows() {
		// The OS is read from the EnvironmentInfo service on each call, and a missing service
		// raises IllegalStateException rather than returning false.
		EnvironmentInfo info = P2Provider.service(EnvironmentInfo.class);
		if (info == null)
			throw new IllegalStateException(
					"Instance of EnvironmentInfo could not be created.");
		return OS_WIN32.equals(info.getOS());
	}
	
	private boolean isOSX() {
		EnvironmentInfo info = P2Provider.service(EnvironmentInfo.class);
		if (info == null)
			throw new IllegalStateException(
					"Instance of EnvironmentInfo could not be created.");
		return OS_MACOSX.equals(info.getOS());
	}	



	/**
	 * Returns true only when no char is a control character and none is above 255. For example, a
	 * path with é (233) passes and a path with a Cyrillic letter fails.
	 */
	private static boolean isLatinChars(String str) {
		for (char ch : str.toCharArray()) {
			// control characters
			if (Character.isISOControl(ch))
				return false;

			// if >255
			if (ch > 255)
				return false;
		}

		return true;
	}
	
	private static boolean isRuntime(Map parms) {
		// Only the first unit in the sorted set is checked, so when several configuration units
		// match, their ordering decides the result.
		SortedSet<IInstallableUnit> cuIUs = readJreConfigurationIUs((IProfile) parms
				.get("profile"), (IInstallableUnit) parms.get("iu"));
		if (cuIUs.isEmpty()) {
			return false;
		}

		return "true".equals(cuIUs.iterator().next()
				.getProperty("java.runtime"));
	}

	private static SortedSet<IInstallableUnit> readJreConfigurationIUs(
			IProfile profile, IInstallableUnit profileIU) {
		// A unit id containing jdk looks up java.runtime.configuration.jdk and any other id looks
		// up the jre variant. The range is inclusive at both ends of the unit's version, so only
		// that exact version matches.
		String jreType = profileIU.getId().contains("jdk") ? "jdk" : "jre";

		IRequirement matchesRequirement = MetadataFactory.createRequirement(
				"com.poweredbypulse.software",
				MessageFormat.format("java.runtime.configuration.{0}", jreType), new VersionRange(
						profileIU.getVersion(), true, profileIU.getVersion(),
						true), null, false, true);

		Set requirements = new HashSet();
		requirements.add(matchesRequirement);

		// The query keeps units that satisfy at least one requirement in the set, which here holds
		// only the configuration requirement.
		IQueryResult qr = profile
				.query(QueryUtil
						.createMatchQuery(
								"$0.exists(rc | this ~= rc)", new Object[] { requirements }), new NullProgressMonitor()); //$NON-NLS-1$

		return new TreeSet<IInstallableUnit>(qr.toSet());
	}
    
    private static String resolveArtifactParam(Map<?, ?> parms) throws CoreException {
        IProfile profile = (IProfile) parms.get("profile"); //$NON-NLS-1$
        IInstallableUnit unit = (IInstallableUnit) parms
                .get("iu");

        // Only the first artifact key is used. If there are no artifacts, or no file exists on
        // disk for that key, a CoreException with an error status is thrown.
        Collection<IArtifactKey> artifacts = unit.getArtifacts();
        if (artifacts == null || artifacts.size() == 0)
            throw new CoreException(Util.createError(NLS.bind(
                    Messages.iu_contains_no_arifacts, unit)));
        IArtifactKey key = artifacts.iterator().next();
        File file = Util.getArtifactFile(P2Provider.getAgent(), key, profile);
        if (file == null || !file.exists())
            throw new CoreException(Util.createError(NLS.bind(
                    Messages.artifact_file_not_found, key)));

        String programArg = file.getAbsolutePath();
        return programArg;
    }
}

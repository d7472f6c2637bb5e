/*
 * Provisioning action whose execute records the JVM currently in effect in the memento and then
 * unsets the launcher's JVM if that JVM lies inside this unit's directory; undo puts the recorded
 * path back into launcher data. The current JVM comes from InterceptingEngine for the profile ID,
 * or else from the manipulator's launcher data, and the same value is written back to
 * InterceptingEngine for that profile.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.InterceptingEngine;

import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Clears the Java VM
 */
public class ClearVMAction extends ProvisioningAction {

    public static final String ID = "clearVM";
    public static final String PARM_JVM_HOME = "jvmHome";

    @SuppressWarnings("unchecked")
	public IStatus execute(Map parms) {
        Manipulator manipulator = (Manipulator) parms.get("manipulator");
        LauncherData launcherData = manipulator.getLauncherData();

        File currentJvm = null;
        String profileID = getProfileId(parms);
        if (profileID != null)
            currentJvm = InterceptingEngine.workwaroundGetVMForProfileID(profileID);
        if (currentJvm == null)
            currentJvm = launcherData.getJvm();
        // Nothing is stored when no JVM is known, so undo then reads null and leaves the launcher
        // with no JVM.
        if (currentJvm != null)
            getMemento().put(PARM_JVM_HOME, currentJvm.getAbsolutePath());
        
        if (profileID != null) 
            InterceptingEngine.workaroundSetVMForProfileID(profileID, currentJvm);
        
        // clear the VM when it lies inside this unit's binary directory
        String artifactDir = getDirectoryName(parms);
        // Both checks are plain substring tests on the absolute path. For example, unit a.jre at
        // version 1.8.0 gives a.jre_1.8.0, so /x/binary/a.jre_1.8.0/bin/javaw.exe is cleared and
        // /usr/lib/jvm/bin/java is kept.
        if (currentJvm != null && currentJvm.getAbsolutePath().contains("binary") && 
                currentJvm.getAbsolutePath().contains(artifactDir))
            launcherData.setJvm(null);
        
        return Status.OK_STATUS;
    }

    @SuppressWarnings("unchecked")
	public IStatus undo(Map parms) {
        Manipulator manipulator = (Manipulator) parms.get("manipulator");
        File saved = null;
        // A missing memento entry clears the JVM rather than leaving it unchanged.
        String value = (String) getMemento().get(PARM_JVM_HOME);
        if (value != null)
            saved = new File(value);
        LauncherData launcherData = manipulator.getLauncherData();
        launcherData.setJvm(saved);
        return Status.OK_STATUS;
    }

    /**
     * Returns the ID of the profile stored under a key whose string form is profile, or null when
     * there is no such key.
     */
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
    
    /**
     * Builds id_version; for example, id a.jre at version 1.8.0 gives a.jre_1.8.0.
     */
    @SuppressWarnings("unchecked")
	private String getDirectoryName(Map parms) {
        IInstallableUnit iu = (IInstallableUnit) parms
                .get("iu");
        String artifactDir = MessageFormat.format("{0}_{1}", iu.getId(), iu
                .getVersion().toString()); //$NON-NLS-1$
        return artifactDir;
    }
}

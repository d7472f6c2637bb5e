package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.maynstall.common.util.DeploymentDefaults;

/**
 * Reads and writes settings in the per-user control file in legacy mode, and through
 * PulseClientProperties otherwise.
 */
public class ControlPropertiesService {

    @Deprecated
    public static final String ANONYMOUS_MYPROFILES_PROP = "anonymous.myprofiles"; // legacy control prop         //$NON-NLS-1$

    private static Properties s_properties;

    private static boolean s_loadFailed;

    public static String getProperty(String name) {
        if (PulseClientPaths.getInstance().isLegacyMode())
            return getControlProperties().getProperty(name);
        else
            return PulseClientProperties.getProperty(name);
    }

    public static void setProperty(String name, String value) {
        if (PulseClientPaths.getInstance().isLegacyMode()) {
            // Reloads from disk before the change, so the save writes the file's current content
            // plus this edit rather than an older cached copy.
            synchronized (ControlPropertiesService.class) {
                // A null value clears the setting, which properties cannot hold.
                if (value == null)
                    getControlProperties(true).remove(name);
                else
                    getControlProperties(true).setProperty(name, value);
                saveControlProperties();
            }
        } else {
            PulseClientProperties.setProperty(name, value);
            PulseClientProperties.persist();
        }
    }

    public static void removeProperty(String name) {
        if (PulseClientPaths.getInstance().isLegacyMode()) {
            synchronized (ControlPropertiesService.class) {
                getControlProperties(true).remove(name);
                saveControlProperties();
            }
        } else {
            PulseClientProperties.clearProperty(name);
            PulseClientProperties.persist();
        }
    }

    private static Properties getControlProperties() {
        return getControlProperties(false);
    }

    /**
     * Synchronized so the cache is replaced by one caller at a time. If loading fails the cache
     * holds only what was read before the failure, and saves leave the file as it is.
     */
    private synchronized static Properties getControlProperties(boolean reload) {
        if (reload || s_properties == null) {
            s_properties = new SortedProperties();
            s_loadFailed = false;
            if (getControlFile().exists()) {
                try {
                    InputStream in = new FileInputStream(getControlFile());
                    try {
                        s_properties.load(new BufferedInputStream(in));
                    } finally {
                        in.close();
                    }
                } catch (Throwable e) {
                    // ignore saved control preferences if failed to load
                    s_loadFailed = true;
                    e.printStackTrace();
                }
            }
        }
        return s_properties;
    }

    private static void saveControlProperties() {
        // Returns the cache the caller just edited; it does not reload from disk.
        Properties control = getControlProperties();
        // A file that could not be read is kept rather than replaced by the part that was read.
        if (s_loadFailed) {
            return;
        }
        File file = getControlFile();
        // Content goes to "pulse2.properties.new" first, and the existing file is deleted only
        // after that write finished without an exception.
        File newFile = new File(file.getParentFile(), file.getName() + ".new"); //$NON-NLS-1$
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            OutputStream os = new FileOutputStream(newFile);
            try {
                control.store(new BufferedOutputStream(os),
                        "Updated by " + DeploymentDefaults.getProductName());//$NON-NLS-1$
            } finally {
                os.close();
            }

            // previous version handling
            if (file.exists()) {
                file.delete();
            }
            newFile.renameTo(file);
        } catch (Throwable e) {
            // ignore, just log the exception
            e.printStackTrace();
        }
    }

    public static File getControlFile() {
        // For a home directory of /home/a this is /home/a/.pulse2/pulse2.properties.
        return new File(System.getProperty("user.home"), ".pulse2/pulse2.properties"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}

/*
 * Builds the Mac form of a native installer on top of the shared builder base. Its overrides
 * supply the .app bundle layout, the OSGi target environments and the output file names, and they
 * trim a definition's Mac platforms down to the chosen environments. While content is built, it
 * writes Info.plist, shell launch scripts and an icon into the bundle, and it can unpack a bundled
 * JRE archive into the installer directory. Packaging then produces either a DMG or a gzip tar
 * archive. The DMG comes from a pkg-dmg helper run as a child process on Mac or Linux, and the tar
 * archive gets a set of relative paths to mark executable. isDMGSupportAvailable decides between
 * the two, and it is evaluated again both when packaging and when reporting the package file.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MJreForInstaller;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.tools.installer.internal.InstallerToolsActivator;
import com.privavik.pulse.tools.installer.model.NativeBuildRequest;
import com.privavik.pulse.tools.installer.model.PackagedBinary;
import com.privavik.pulse.tools.installer.model.PackagedBinaryOS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Every relative path returned by the overrides below starts with the bundle directory named by
 * getAppName(), so changing the configured app name moves the installer, resources and settings
 * folders together.
 */
@SuppressWarnings("restriction")
public class MacInstallerBuilder  extends AbstractInstallerBuilder {

    @Override
    protected String getArchiveNameSuffix() {
        // Goes into every output name; for an installer named demo the files are demo-macosx.tgz,
        // demo-macosx.dmg and demo-macosx.about.<extension>.
        return "macosx";
    }

    @Override
    protected String getNativeInstallerRelativePath() {
        // With app name Demo this gives Demo.app/Contents/Installer, which is also the prefix of
        // the launcher and JRE paths marked executable in packageNativeInstaller.
        return getAppName() + ".app/Contents/Installer";
    }

    @Override
    protected String getNativeResourcesRelativePath() {
        // Matches the artifact path the generated scripts pass as -Dpulse.artifact.bin.path, which
        // is ${dir}/../Resources/artifacts.bin seen from the Installer folder.
        return getAppName() + ".app/Contents/Resources/artifacts.bin";
    }

    @Override
    protected String getNativeSettingsRelativePath() {
        // Matches the -Dpulse.settings.directory value, ${dir}/../Settings, that the generated
        // scripts pass from the Installer folder.
        return getAppName() + ".app/Contents/Settings";
    }

    @Override
    protected String[] getInstallerTargetEnvironments() {
        // The installer itself always targets the single cocoa x86_64 environment, whatever
        // platforms the profile lists.
        return new String[] { "osgi.os=macosx,osgi.ws=cocoa,osgi.arch=x86_64" };
    }

    @Override
    protected String[] getProfileTargetEnvironments() {
        // Reads the profile's Mac platforms from the best available definition; a null or empty
        // set returns null rather than an empty array.
        SortedSet<MMacSupportedPlatform> platforms = getRequest()
            .getBestAvailableDefinition().getInstallDefinition().getProfile().getSupportedPlatforms().getMacPlatforms();
        if (platforms == null || platforms.isEmpty()) {
            return null;

        }
        List<String> targetEnvs = new ArrayList<String>();
        for (MMacSupportedPlatform platform : platforms) {
            // The configuration key counts only when its text is exactly "true"; any other value,
            // or no value, makes toOSGi build strings without the carbon-to-ppc mapping.
            targetEnvs.add(platform.toOSGi("true".equals(request.getConfigurationKeys().getText("target.environment.map.carbon.to.ppc.on.mac"))));
        }
        return targetEnvs.toArray(new String[targetEnvs.size()]);
    }

    @Override
    protected String[] getPluginTargetEnvironments() {
        // Same steps as getProfileTargetEnvironments, but over the Mac platforms of the
        // definition's Eclipse plugin.
        SortedSet<MMacSupportedPlatform> platforms = getRequest()
            .getBestAvailableDefinition().getInstallDefinition().getEclipsePlugin().getSupportedPlatforms().getMacPlatforms();
        if (platforms == null || platforms.isEmpty()) {
            return null;

        }
        List<String> targetEnvs = new ArrayList<String>();
        for (MMacSupportedPlatform platform : platforms) {
            targetEnvs.add(platform.toOSGi("true".equals(request.getConfigurationKeys().getText("target.environment.map.carbon.to.ppc.on.mac"))));
        }
        return targetEnvs.toArray(new String[targetEnvs.size()]);
    }

    @Override
    protected void updateProfileTargetEnvironments(MInstallerDefinition installerDefinition, String[] targetEnvs) {
        // Built from the same key as the getters above, so the strings compared below are formed
        // the same way as the ones those getters returned.
        boolean ppcCarbonMapped = "true".equals(request.getConfigurationKeys().getText("target.environment.map.carbon.to.ppc.on.mac"));

        // Set lookup for membership; duplicate entries in targetEnvs collapse into one.
        Set<String> targetEnvSet = new HashSet<String>(Arrays.asList(targetEnvs));
        // Unlike the getters, this assumes getMacPlatforms() is not null. The filtering changes
        // the passed definition in place.
        Iterator<MMacSupportedPlatform> envItr = installerDefinition.getInstallDefinition().getProfile().getSupportedPlatforms().getMacPlatforms().iterator();

        while (envItr.hasNext()) {
            // Keeps only platforms whose OSGi string is among targetEnvs; for example, targets {A}
            // over platforms {A, B} leave just A, and an empty targetEnvs removes every platform.
            if (!targetEnvSet.contains(envItr.next().toOSGi(ppcCarbonMapped))) {
                // Removing through the iterator is what allows deletion while walking the set.
                envItr.remove();
            }
        }
    }

    @Override
    protected void updatePluginTargetEnvironments(MInstallerDefinition installerDefinition, String[] targetEnvs) {
        boolean ppcCarbonMapped = "true".equals(request.getConfigurationKeys().getText("target.environment.map.carbon.to.ppc.on.mac"));

        Set<String> targetEnvSet = new HashSet<String>(Arrays.asList(targetEnvs));
        // Same filtering as updateProfileTargetEnvironments, applied to the Eclipse plugin's Mac
        // platforms of the given definition.
        Iterator<MMacSupportedPlatform> envItr = installerDefinition.getInstallDefinition().getEclipsePlugin().getSupportedPlatforms().getMacPlatforms().iterator();

        while (envItr.hasNext()) {
            if (!targetEnvSet.contains(envItr.next().toOSGi(ppcCarbonMapped))) {
                envItr.remove();
            }
        }
    }

    private String getAppName() {
        // resolveParameters substitutes any parameters in the configured name; the result names
        // the .app directory used in every bundle path.
        return resolveParameters(getRequest().getTarget().getNativeInstaller().getPlatforms().getMac().getAppName());
    }

    private String getVolumeName() {
        // Volume name passed to pkg-dmg for the mounted image.
        return resolveParameters(getRequest().getTarget().getNativeInstaller().getPlatforms().getMac().getVolumeName());
    }

    private File getTargetTGZ() {
        // With base directory /b and installer name demo, this yields /b/demo-macosx.tgz.
        return new File(getRequest().getBaseDirectory(), resolveInstallerName() + "-" + getArchiveNameSuffix() + ".tgz");
    }

    @Override
    protected File getAboutFile(String extension) {
        return new File(getRequest().getBaseDirectory(), resolveInstallerName() + "-" + getArchiveNameSuffix() + ".about." + extension);
    }

    private File getTargetDMG() {
        return new File(getRequest().getBaseDirectory(), resolveInstallerName() + "-" + getArchiveNameSuffix() + ".dmg");
    }

    @Override
    protected void cleanPlatformSpecificBeforeBuild() {
        // Removes the outputs of an earlier build before a new one; the results of delete are
        // ignored, so missing files are not an error.
        getTargetTGZ().delete();
        getTargetDMG().delete();
    }

    @Override
    protected void setConfigIniOSDefaults(Properties properties) {
        // Sets the pulse.artifact.bin.offset default to 0 for Mac, where the scripts hand
        // artifacts.bin over by its own path.
        properties.setProperty("pulse.artifact.bin.offset", "0");
    }

    @Override
    protected void buildSettingsContent(IProgressMonitor monitor) {
        // The base content is built first. The Mac files below are placed relative to the parent
        // of installerTargetDirectory, which serves as the bundle's Contents folder.
        super.buildSettingsContent(monitor);
        try {
            // The request is cast to NativeBuildRequest to reach the Mac JRE settings; a
            // ClassCastException here ends up in the error branch at the bottom.
            MJreForInstaller jre = ((NativeBuildRequest)getRequest()).getTarget().getNativeInstaller().getPlatforms().getMac().getJre();
            File bundledJre = null;
            if (jre != null) {
                String bundledJrePath = jre.getBundledJrePath();
                if (bundledJrePath != null) {
                    File jreFile = new File(bundledJrePath);
                    // A relative JRE path resolves against the definition directory; for example,
                    // jre/mac.tgz with definition directory /defs becomes /defs/jre/mac.tgz.
                    if (!jreFile.isAbsolute()) {
                        jreFile = new File(getRequest().getDefinitionDirectory(), jreFile.getPath());
                    }
                    bundledJre = jreFile.getAbsoluteFile();
                }
            }
            // A JRE counts as bundled only if the resolved file exists and its name ends in tgz.
            // Otherwise the scripts are written to look up an installed Java instead.
            boolean jreBundled = bundledJre != null && bundledJre.exists() && bundledJre.getName().endsWith("tgz");
            // Info.plist names standard-install as the bundle executable and pulse-one.icns as the
            // icon, which are the names of the two files created next.
            createPlist(new File(getContent().installerTargetDirectory.getParentFile(), "Info.plist"));
            File script = new File(getContent().installerTargetDirectory.getParentFile(), "MacOS/standard-install");
            // Written into Contents/MacOS; createScript creates that folder if it is missing.
            createScript(script, jreBundled);
            chmod(script);
            // The unattended script is written only when the target carries unattended settings.
            if(request.getTarget().getUnattended() != null) {
            	File unattendedScript = new File(getContent().installerTargetDirectory.getParentFile(), "MacOS/unattended-install");
            	createUnattendedScript(unattendedScript, jreBundled);
            	chmod(unattendedScript);
            }
            // The launcher that both scripts start as ./pulse-one from inside the Installer
            // folder.
            chmod(new File(getContent().installerTargetDirectory, "pulse-one"));
            File icon = getRequest().getConfigurationKeys().getImagePath(PulseBuilderKeys.INSTALLER_MAC_ICON);
            // When no icon is configured, the installer.icns shipped in the tools bundle is used;
            // FileLocator.toFileURL gives it a local file path.
            if (icon == null) {
                icon = new File(FileLocator.toFileURL(
                        InstallerToolsActivator.getDefault().getBundle().getEntry("resources/installer.icns")).getFile()).getAbsoluteFile();
            }
            File targetIcon = new File(getContent().installerTargetDirectory.getParentFile(), "Resources/pulse-one.icns");
            // The Resources folder may not exist yet, so it is created before the copy.
            targetIcon.getParentFile().mkdirs();
            PlatformServices.getInstance().copyFile(icon, targetIcon, new NullProgressMonitor());
            // A failure while unpacking the JRE is only a warning and does not stop the build.
            if (jreBundled) {
                try {
                    File jreOut = new File(getContent().installerTargetDirectory, "jre");
                    if (!jreOut.exists()) {
                        jreOut.mkdirs();
                    }
                    extractTgz(bundledJre, jreOut);
                } catch (Exception e) {
                    getRequest().getResult().addWarning("Unable to bundle jre for installer", e);
                }
            }
        } catch (Exception e) {
            // Any other failure here is recorded as an error on the request result and is not
            // thrown to the caller.
            getRequest().getResult().addError("Unable to package installer", e);
        }
    }

    /**
     * Streams the gzip tar entry by entry into targetDir. Each file's bytes are copied straight
     * from the tar stream, and the entry's modification time is restored.
     */
    private void extractTgz(File tgz, File targetDir) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(tgz));
        try {
            TarInputStream tis = new TarInputStream(new GZIPInputStream(is));
            TarEntry te = null;
            byte[] buf = new byte[16384];
            // Canonical base path with a trailing separator, so that a sibling such as /out/jre2
            // does not pass the prefix test for /out/jre.
            String basePath = targetDir.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            while ((te = tis.getNextEntry()) != null) {
                String name = te.getName();
                File entryOut = new File(targetDir, name);
                String entryPath = entryOut.getCanonicalPath();
                // An entry whose canonical path is neither targetDir nor inside it, such as ../x,
                // is skipped with a warning. The remaining entries are still extracted.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                    getRequest().getResult().addWarning("Unable to bundle jre for installer",
                            new IOException("Archive entry is outside of the target directory: " + name));
                    continue;
                }
                // Per-entry write failures become warnings, and extraction goes on with the next
                // entry.
                try {
                    if (te.isDirectory()) {
                        entryOut.mkdirs();
                    } else {
                        // Parent folders are created because an archive may list a file before, or
                        // without, its directory entry.
                        entryOut.getParentFile().mkdirs();
                        OutputStream fos = new BufferedOutputStream(new FileOutputStream(entryOut));
                        try {
                            int chunk;
                            // On the tar stream, read returns only the current entry's bytes and
                            // gives -1 at that entry's end, so this loop copies exactly one file.
                            while((chunk = tis.read(buf)) >= 0) {
                                fos.write(buf, 0, chunk);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                } catch (Exception e) {
                    getRequest().getResult().addWarning("Unable to bundle jre for installer", e);
                }
                // The modification time is applied even if the write above failed, as long as the
                // archive records one.
                if (te.getModTime() != null) {
                    entryOut.setLastModified(te.getModTime().getTime());
                }
            }
        } finally {
            // Closing the outer file stream releases the file handle; the gzip and tar wrappers
            // read through it.
            is.close();
        }
    }

    @Override
    protected PackagedBinary packageNativeInstaller(IProgressMonitor monitor) {
        // Decided once here; the same answer picks the result file name and the packaging branch
        // below.
        boolean supportDMG = isDMGSupportAvailable();
        File resultFile = supportDMG ? getTargetDMG() : getTargetTGZ();
        try {
            // Holds paths relative to the work directory that compressTgz receives as the entries
            // to mark executable in the archive.
            Set<String> chmods = new HashSet<String>();
            //need to set execute permissions for the standard-install script
            chmods.add(getAppName() + ".app/Contents/MacOS/standard-install");
            //need to set execute permissions for the unattended-install script
            chmods.add(getAppName() + ".app/Contents/MacOS/unattended-install");
            //need to set execute permissions for the installer executable
            chmods.add(getNativeInstallerRelativePath() + "/pulse-one");
            // The JRE path is resolved the same way as in buildSettingsContent, so a relative path
            // again resolves against the definition directory.
            MJreForInstaller jre = ((NativeBuildRequest)getRequest()).getTarget().getNativeInstaller().getPlatforms().getMac().getJre();
            File bundledJre = null;
            if (jre != null) {
                String bundledJrePath = jre.getBundledJrePath();
                if (bundledJrePath != null) {
                    File jreFile = new File(bundledJrePath);
                    if (!jreFile.isAbsolute()) {
                        jreFile = new File(getRequest().getDefinitionDirectory(), jreFile.getPath());
                    }
                    bundledJre = jreFile.getAbsoluteFile();
                }
            }
            // The JRE binaries and libraries are added to the executable list only when a bundled
            // JRE archive is configured and exists.
            boolean jreBundled = bundledJre != null && bundledJre.exists() && bundledJre.getName().endsWith(".tgz");
            if (jreBundled) {
                //java executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/java");
                //keytool executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/keytool");
                //orbd executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/orbd");
                //pack200 executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/pack200");
                //policytool executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/policytool");
                //rmid executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/rmid");
                //rmiregistry executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/rmiregistry");
                //servertool executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/servertool");
                //tnameserv executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/tnameserv");
                //unpack200 executable
                chmods.add(getNativeInstallerRelativePath() + "/jre/bin/unpack200");
                //fxplugins lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/fxplugins.dylib");
                //libAppleScript lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libAppleScriptEngine.dylib");
                //libattach lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libattach.dylib");
                //libawt lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libawt.dylib");
                //libdcpr lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libdcpr.dylib");
                //libdecora-sse lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libdecora-sse.dylib");
                //libdt_socket lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libdt_socket.dylib");
                //libfontmanager lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libfontmanager.dylib");
                //libglass lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libglass.dylib");
                //libgstplugins-lite lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libgstplugins-lite.dylib");
                //libgstreamer-lite lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libgstreamer-lite.dylib");
                //libhprof lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libhprof.dylib");
                //libinstrument lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libinstrument.dylib");
                //libj2gss lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libj2gss.dylib");
                //libj2pcsc lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libj2pcsc.dylib");
                //libj2pkcs11 lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libj2pkcs11.dylib");
                //libjaas_unix lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjaas_unix.dylib");
                //libjava lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjava.dylib");
                //libjava_crw_demo lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjava_crw_demo.dylib");
                //libjavafx-font lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjavafx-font.dylib");
                //libjavafx-iio lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjavafx-iio.dylib");
                //libjawt lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjawt.dylib");
                //libjdwp lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjdwp.dylib");
                //libjfr lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjfr.dylib");
                //libjfxmedia lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjfxmedia.dylib");
                //libjfxwebkit lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjfxwebkit.dylib");
                //libjpeg lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjpeg.dylib");
                //libjsdt lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjsdt.dylib");
                //libjsig lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjsig.dylib");
                //libjsound lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libjsound.dylib");
                //libkcms lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libkcms.dylib");
                //libmlib_image lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libmlib_image.dylib");
                //libnet lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libnet.dylib");
                //libnio lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libnio.dylib");
                //libmanagement lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libmanagement.dylib");
                //libnpt lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libnpt.dylib");
                //libosx lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libosx.dylib");
                //libosxapp lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libosxapp.dylib");
                //libosxkrb5 lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libosxkrb5.dylib");
                //libosxui lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libosxui.dylib");
                //libprism-es2 lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libprism-es2.dylib");
                //libsaproc lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libsaproc.dylib");
                //libsplashscreen lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libsplashscreen.dylib");
                //libsunec lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libsunec.dylib");
                //libt2k lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libt2k.dylib");
                //libunpack lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libunpack.dylib");
                //libverify lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libverify.dylib");
                //libzip lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/libzip.dylib");
                //libjvm server lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/server/libjvm.dylib");
                //libjsig server lib
                chmods.add(getNativeInstallerRelativePath() + "/jre/lib/server/libjsig.dylib");
            }
            // Optional images and file names for the DMG, read from the configuration keys.
            InstallerBuildConfigurationKeys keys = getRequest().getConfigurationKeys();
            if (supportDMG) {
                File dmgIcon = keys.getImagePath(PulseBuilderKeys.INSTALLER_MAC_DMG_ICON_ICNS);
                File dsStore = keys.getImagePath(PulseBuilderKeys.INSTALLER_MAC_DMG_DSSTORE);
                boolean usedDefaultDSStore = false;
                String backgroundFileName = null;
                // With no .DS_Store configured, the generic one from the tools bundle is used, and
                // the flag records that choice for the background logic below.
                if (dsStore == null) {
                    dsStore = new File(FileLocator.toFileURL(
                            InstallerToolsActivator.getDefault().getBundle().getEntry("resources/macosx/generic.dsstore")).getFile()).getAbsoluteFile();
                    usedDefaultDSStore = true;
                }
                File dmgBackground = keys.getImagePath(PulseBuilderKeys.INSTALLER_MAC_DMG_BACKGROUND_PNG);
                // With no background configured, a default background is supplied only when the
                // default .DS_Store is also in use. A custom .DS_Store without a background leaves
                // both the background file and its name null, so no background is copied.
                if (dmgBackground == null) {
                    if (usedDefaultDSStore) {
                        // file name expected by the bundled default .DS_Store
                        backgroundFileName = "background3367568974l";
                        dmgBackground = new File(FileLocator.toFileURL(
                                InstallerToolsActivator.getDefault().getBundle().getEntry("resources/macosx/generic.background.png")).getFile()).getAbsoluteFile();
                    }
                } else {
                    // A configured background is copied under the configured file name, or under
                    // background.png when no name is given.
                    backgroundFileName = keys.get(PulseBuilderKeys.INSTALLER_MAC_DMG_BACKGROUND_FILENAME);
                    if (backgroundFileName == null) {
                        backgroundFileName = "background.png";
                    }
                }
                // On Mac the .app directory itself is the DMG source. On Linux the whole work
                // directory is passed, and the helper runs from its parent.
                if ("macosx".equals(Platform.getOS())) {
                    createDMGOnMac(resultFile, getVolumeName(), new File(getContent().workDirectory, getAppName() + ".app"), dsStore, dmgBackground, backgroundFileName, dmgIcon);
                } else {
                    createDMGOnLinux(resultFile, getVolumeName(), getContent().workDirectory, dsStore, dmgBackground, backgroundFileName, dmgIcon);
                }
                // After the DMG, a tar archive is also built when the native request's packaging
                // strategy asks for one. Otherwise the monitor is completed here, because no
                // further progress will be reported.
                if (request instanceof NativeBuildRequest &&
                        ((NativeBuildRequest)request).getPackagingStrategy().isCreateArchive()) {
                    CompressionService.compressTgz(getTargetTGZ(), getContent().workDirectory, chmods, monitor);
                } else {
                    monitor.done();
                }
            } else {
                // Without DMG support, the tar archive is the result file.
                CompressionService.compressTgz(resultFile, getContent().workDirectory, chmods, monitor);
            }
        } catch (Exception e) {
            // Errors are recorded rather than thrown. A PackagedBinary naming the intended file is
            // still returned, even if that file was never written.
            getRequest().getResult().addError("Unable to package installer", e);
        }
        return new PackagedBinary(resultFile.getName(), PackagedBinaryOS.MAC, resultFile.getAbsolutePath());
    }

    private boolean isDMGSupportAvailable() {
        String userName;
        // The system property acts as an off switch and is checked before the OS.
        if ("true".equals(System.getProperty("com.privavik.pulse.delivery.dmg.disabled", "false"))) {
            return false;
        }
        if ("macosx".equals(Platform.getOS())) {
            return true;
        } else if ("linux".equals(Platform.getOS())) {
            if (new File("/sbin/mkfs.hfsplus").exists()) {
                // USERNAME is checked first, and USER only when USERNAME is not root; for example,
                // USERNAME unset and USER=root still counts as root.
                userName = System.getenv("USERNAME");
                if (!"root".equals(userName)) {
                    userName = System.getenv("USER");
                }
                // dmg.build.sudo=true lets a non-root user proceed; createDMGOnLinux then runs the
                // helper and chown through sudo.
                if ("root".equals(userName) || "true".equals(System.getProperty("dmg.build.sudo"))) {
                    return true;
                }
                getRequest().getResult().addInfo("DMG creation skipped; CLI must be run using sudo or as root to " +
                                                "allow DMG creation (requires ability to mount & unmount partitions as root).");
            } else {
                getRequest().getResult().addInfo("DMG creation skipped; install \"hfsprogs\" via apt-get or your package " +
                                                "manager to build DMGs on Linux (requires /sbin/mkfs.hfsplus).");
            }
        } else {
            getRequest().getResult().addInfo("DMG creation skipped; build on Mac or Linux to have a DMG created.");
        }
        return false;
    }

    private void createDMGOnLinux(File targetDMG, String volumeName, File sourceDirectory, File dsStore, File dmgBackground, String dmgBackgroundName, File dmgIcon) throws IOException, InterruptedException {
        // The Linux pkg-dmg helper ships inside the tools bundle; it is resolved to a local file
        // and made executable before it runs.
        File dmgPackBS = new File(FileLocator.toFileURL(
                InstallerToolsActivator.getDefault().getBundle().getEntry("resources/linux/pkg-dmg")).getFile());
        chmod(dmgPackBS);
        List<String> cmd = new ArrayList<String>();
        boolean needsSudoChown = "true".equals(System.getProperty("dmg.build.sudo"));
        if (needsSudoChown) {
            cmd.add("/usr/bin/sudo");
        }
        // The helper takes positional arguments in this order: source directory, target DMG,
        // volume name.
        cmd.add(dmgPackBS.getAbsolutePath());
        cmd.add(sourceDirectory.getAbsolutePath());
        cmd.add(targetDMG.getAbsolutePath());
        cmd.add(volumeName);
        // The background and the .DS_Store are copied into the source directory before the helper
        // runs, so they are part of what it packs. The background goes into the .background
        // folder.
        if (dmgBackground != null) {
            //copy the background to ./.background
            File bgTargetFile = new File(sourceDirectory, ".background/" + dmgBackgroundName);
            bgTargetFile.getParentFile().mkdirs();
            PlatformServices.getInstance().copyFile(dmgBackground, bgTargetFile, new NullProgressMonitor());
        }
        if (dsStore != null) {
            File dsStoreTarget = new File(sourceDirectory, ".DS_Store");
            PlatformServices.getInstance().copyFile(dsStore, dsStoreTarget, new NullProgressMonitor());
        }
        // Runs from the source's parent folder with stderr merged into stdout. A single read loop
        // then drains all output before waitFor, so the child cannot stall on a full pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(sourceDirectory.getParentFile());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        InputStream is = p.getInputStream();
        byte[] buf = new byte[16384];
        int r;
        ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
        while ((r = is.read(buf)) >= 0) {
            errorOutput.write(buf, 0, r);
        }
        is.close();
        p.getOutputStream().close();
        p.getErrorStream().close();
        // The exit status is not checked; success is judged by the resulting file further down.
        p.waitFor();
        // The image was written through sudo, so ownership is handed to the user named by the USER
        // variable. That call's output is not read.
        if (needsSudoChown) {
            // the DMG was created via sudo; hand it back to the invoking user
            cmd.clear();
            cmd.add("/usr/bin/sudo");
            cmd.add("/bin/chown");
            cmd.add(System.getenv("USER"));
            cmd.add(targetDMG.getAbsolutePath());
            pb = new ProcessBuilder(cmd);
            pb.directory(sourceDirectory.getParentFile());
            pb.redirectErrorStream(true);
            p = pb.start();
            p.waitFor();
            p.getInputStream().close();
            p.getOutputStream().close();
            p.getErrorStream().close();
        }
        // A missing or empty DMG is reported as an error that carries the helper's captured
        // output.
        if (!targetDMG.exists() || targetDMG.length() <= 0) {
            getRequest().getResult().addError("Unable to create DMG:\n" + new String(errorOutput.toByteArray()));
        }
    }

    /**
     * Builds the Mac pkg-dmg command with named options. The icon, background and .DS_Store are
     * added to the image through --copy source:destination pairs; for example,
     * /x/bg.png:/.background/background.png.
     */
    private void createDMGOnMac(File targetDMG, String volumeName, File sourceDirectory, File dsStore, File dmgBackground, String dmgBackgroundName, File dmgIcon) throws IOException, InterruptedException {
        File dmgPackBS = new File(FileLocator.toFileURL(
                InstallerToolsActivator.getDefault().getBundle().getEntry("resources/macosx/pkg-dmg")).getFile());
        chmod(dmgPackBS);
        List<String> cmd = new ArrayList<String>();
        cmd.add(dmgPackBS.getAbsolutePath());
        cmd.add("--source");
        cmd.add(sourceDirectory.getAbsolutePath());
        cmd.add("--target");
        cmd.add(targetDMG.getAbsolutePath());
        cmd.add("--sourcefile");
        cmd.add("--volname");
        cmd.add(volumeName);
        // Each optional piece is added only when its file is known; a null background also skips
        // creating /.background.
        if (dmgIcon != null) {
            cmd.add("--icon");
            cmd.add(dmgIcon.getAbsolutePath());
        }
        if (dmgBackground != null) {
            cmd.add("--mkdir");
            cmd.add("/.background");
            cmd.add("--copy");
            cmd.add(dmgBackground.getAbsolutePath() + ":/.background/" + dmgBackgroundName);
        }
        if (dsStore != null) {
            cmd.add("--copy");
            cmd.add(dsStore.getAbsolutePath() + ":/.DS_Store");
        }
        // Same process handling as on Linux: merged output read to the end before waitFor, with
        // success judged only by the output file.
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(sourceDirectory.getParentFile());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        InputStream is = p.getInputStream();
        ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int r;
        while ((r = is.read(buf)) >= 0) {
            errorOutput.write(buf, 0, r);
        }
        p.waitFor();
        if (!targetDMG.exists() || targetDMG.length() <= 0) {
            getRequest().getResult().addError("Unable to create DMG:\n" + new String(errorOutput.toByteArray()));
        }
    }

    /**
     * Writes the standard launcher script. It changes into ../Installer next to the script and
     * starts pulse-one in the background with the settings folder, the artifacts file and the
     * installer folder passed as system properties.
     */
    private void createScript(File script, boolean jreBundled) throws IOException {
        // Creates Contents/MacOS when it is missing; the later chmod and packaging expect the
        // script there.
        script.getParentFile().mkdirs();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(script));
            writer.write("#!/bin/sh\n");
            // dirname, cd and then pwd turn the script location into an absolute Installer path,
            // so the -D values passed below are absolute.
            writer.write("dir=`dirname \"$0\"`\n");
            writer.write("cd \"${dir}/../Installer\"\n");
            writer.write("dir=`pwd`\n");
            // With a bundled JRE, -vm points at the libjli library inside the unpacked jre folder
            // beside the launcher.
            if (jreBundled) {
                writer.write("./pulse-one -vm \"jre/lib/jli/libjli.dylib\" -vmargs -Xms192m -Xmx256m -XX:MaxPermSize=128m -XstartOnFirstThread -Dorg.eclipse.swt.internal.carbon.smallFonts \"-Dpulse.settings.directory=${dir}/../Settings\" \"-Dpulse.artifact.bin.path=${dir}/../Resources/artifacts.bin\" \"-Dpulse.installer.directory=${dir}\" &\n");
            } else {
                //TODO what value we should use if the user has multiple JVMs installed?
                writer.write("javahome=$(/usr/libexec/java_home -V)\n");
                // The status tested here is that of the java_home lookup written just before. A
                // status of 1 shows a dialog saying Java is required, and the script exits with 1.
                writer.write("if (($? == 1)); then\n");
                writer.write("osascript -e \"display dialog \\\"To run this software, you must first install Java 1.7 or later. Check with your system administrator or download from Oracle to proceed.\\\" buttons {\\\"Ok\\\"} with icon caution with title \\\"Java is Required\\\"\"\n");
                writer.write("exit 1\n");
                writer.write("fi\n");
                writer.write("./pulse-one -vmargs -Xms192m -Xmx256m -XX:MaxPermSize=128m -XstartOnFirstThread -Dorg.eclipse.swt.internal.carbon.smallFonts \"-Dpulse.settings.directory=${dir}/../Settings\" \"-Dpulse.artifact.bin.path=${dir}/../Resources/artifacts.bin\" \"-Dpulse.installer.directory=${dir}\" &\n");
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Writes the unattended launcher. It matches the standard script except that it requires the
     * configuration file path as its first argument and passes it to pulse-one as --unattended
     * before -vmargs.
     */
    private void createUnattendedScript(File script, boolean jreBundled) throws IOException {
        script.getParentFile().mkdirs();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(script));
            writer.write("#!/bin/sh\n");
            writer.write("arg=\"$1\"\n");
            // An empty or missing first argument prints usage and exits with 1 before anything is
            // started.
            writer.write("if [ ! -n \"$arg\" ]\n");
            writer.write("then\n");
            writer.write("echo \"Please provide the file path of the unattended text configuration\"\n");
            writer.write("echo \"Usage\"\n");
            writer.write("echo \"unattended-install FILE_PATH\"\n");
            writer.write("exit 1\n");
            writer.write("fi\n");
            writer.write("dir=`dirname \"$0\"`\n");
            writer.write("cd \"${dir}/../Installer\"\n");
            writer.write("dir=`pwd`\n");
            if (jreBundled) {
                writer.write("./pulse-one -vm \"jre/lib/jli/libjli.dylib\" --unattended \"${arg}\" -vmargs -Xms192m -Xmx256m -XX:MaxPermSize=128m -XstartOnFirstThread -Dorg.eclipse.swt.internal.carbon.smallFonts \"-Dpulse.settings.directory=${dir}/../Settings\" \"-Dpulse.artifact.bin.path=${dir}/../Resources/artifacts.bin\" \"-Dpulse.installer.directory=${dir}\"&\n");
            } else {
                //TODO what value we should use if the user has multiple JVMs installed?
                writer.write("javahome=$(/usr/libexec/java_home -V)\n");
                writer.write("if (($? == 1)); then\n");
                writer.write("osascript -e \"display dialog \\\"To run this software, you must first install Java 1.7 or later. Check with your system administrator or download from Oracle to proceed.\\\" buttons {\\\"Ok\\\"} with icon caution with title \\\"Java is Required\\\"\"\n");
                writer.write("exit 1\n");
                writer.write("fi\n");
                writer.write("./pulse-one --unattended \"${arg}\" -vmargs -Xms192m -Xmx256m -XX:MaxPermSize=128m -XstartOnFirstThread -Dorg.eclipse.swt.internal.carbon.smallFonts \"-Dpulse.settings.directory=${dir}/../Settings\" \"-Dpulse.artifact.bin.path=${dir}/../Resources/artifacts.bin\" \"-Dpulse.installer.directory=${dir}\" &\n");
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Writes a minimal Info.plist with only the executable and icon keys. The parent folder is not
     * created here, so it must already exist.
     */
    private void createPlist(File plistFile) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(plistFile));
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
            writer.write("<plist version=\"1.0\"><dict>\n");
            writer.write("<key>CFBundleExecutable</key><string>standard-install</string>\n");
            writer.write("<key>CFBundleIconFile</key><string>pulse-one.icns</string>\n");
            writer.write("</dict></plist>\n");
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    protected void postProcessInstallerContent(IProgressMonitor monitor) {
        // Three progress units are reported: one after each copy and the last at the end, even
        // after a failure.
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        try {
            File contentDir = getContent().installerTargetDirectory;
            // Moves the launcher out of a nested pulse-one.app inside the installer folder, up to
            // that folder's root where the scripts expect ./pulse-one.
            copy(contentDir, "pulse-one.app/Contents/MacOS/pulse-one", "pulse-one", null);
            progress.worked(1);
            copy(contentDir, "pulse-one.app/Contents/MacOS/pulse-one.ini", "pulse-one.ini",
                    new LineAdapter() {
                        @Override
                        public String adapt(String line) {
                            // The ini moves up three folder levels, so relative prefixes are
                            // stripped; for example, ../../../plugins/a.jar becomes plugins/a.jar.
                            return line.replace("../../../", "");
                        }
                    });
            progress.worked(1);
            // The nested bundle is deleted only after both files have been copied out of it.
            delete(contentDir, "pulse-one.app");
        } catch (Exception e) {
            // Failures are recorded on the request result rather than thrown.
            getRequest().getResult().addError("Error post-processing installer content", e);
        }
        progress.worked(1);
    }

    @Override
    protected String getOS() {
        // OS identifier for this builder, the same value Platform.getOS() is compared against
        // elsewhere in this class.
        return "macosx";
    }

    @Override
    protected File getPackageFile() {
        // DMG availability is computed again on each call rather than stored, so a false result
        // can add its info message to the result once more.
        return isDMGSupportAvailable() ? getTargetDMG() : getTargetTGZ();
    }

}

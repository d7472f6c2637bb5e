/*
 * Produces the Linux self-extracting installer as a single `.run` file. The file is a shell-script
 * template whose placeholders are filled with sizes and offsets, then a block-padded tgz of the
 * launcher folder, the optional artifacts file, and a length-prefixed properties block.
 * `packageNativeInstaller` drives that flow: it writes the `ArchDetect.class` tool, makes the
 * launchers executable, compresses, computes offsets, concatenates the parts, and always deletes
 * the intermediate tgz. The target-environment methods map the definition's Linux supported
 * platforms to OSGi strings and prune platforms that were not built. `postProcessInstallerContent`
 * splits `pulse-one.ini` into 32- and 64-bit variants.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.tools.installer.internal.InstallerToolsActivator;
import com.privavik.pulse.tools.installer.model.PackagedBinary;
import com.privavik.pulse.tools.installer.model.PackagedBinaryOS;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class LinuxInstallerBuilder extends AbstractInstallerBuilder {

    /**
     * Folder under the work directory that becomes the tgz root; it also prefixes the native
     * installer and settings paths.
     */
    public static final String SPI_DIR_NAME = "pulse-one";

    /**
     * Every section of the `.run` file except the trailing properties block is padded to a
     * multiple of this size, so the script template can address sections by block count.
     */
    private static final int BLOCK_SIZE = 4096;

    @Override
    protected String getArchiveNameSuffix() {
        return "linux";
    }

    @Override
    protected String getNativeInstallerRelativePath() {
        return SPI_DIR_NAME + "/installer";
    }

    @Override
    protected String getNativeResourcesRelativePath() {
        return "artifacts.bin";
    }

    @Override
    protected String getNativeSettingsRelativePath() {
        return SPI_DIR_NAME + "/settings";
    }

    @Override
    protected String[] getInstallerTargetEnvironments() {
        // The installer itself is always built for both 32- and 64-bit GTK Linux, whatever
        // platforms the profile lists.
        return new String[] { "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86",
                "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64" };
    }

    @Override
    protected String[] getProfileTargetEnvironments() {
        // Reads the Linux platforms of the best available definition's profile and converts each
        // with `toOSGi(false)`; returns null rather than an empty array when none are listed.
        SortedSet<? extends MLinuxSupportedPlatform> platforms = getRequest()
                .getBestAvailableDefinition().getInstallDefinition()
                .getProfile().getSupportedPlatforms().getLinuxPlatforms();
        if (platforms != null && !platforms.isEmpty()) {
            List<String> platformStrings = new ArrayList<String>();
            for (MLinuxSupportedPlatform platform : platforms) {
                platformStrings.add(platform.toOSGi(false));
            }
            return platformStrings.toArray(new String[platformStrings.size()]);
        }
        return null;
    }

    @Override
    protected String[] getPluginTargetEnvironments() {
        // Same as the profile variant, but reads the platforms declared for the Eclipse plugin.
        SortedSet<? extends MLinuxSupportedPlatform> platforms = getRequest()
                .getBestAvailableDefinition().getInstallDefinition()
                .getEclipsePlugin().getSupportedPlatforms().getLinuxPlatforms();
        if (platforms != null && !platforms.isEmpty()) {
            List<String> platformStrings = new ArrayList<String>();
            for (MLinuxSupportedPlatform platform : platforms) {
                platformStrings.add(platform.toOSGi(false));
            }
            return platformStrings.toArray(new String[platformStrings.size()]);
        }
        return null;
    }

    @Override
    protected void updateProfileTargetEnvironments(
            MInstallerDefinition definition, String[] targets) {
        // Duplicate targets collapse in the set; each platform is kept only if its OSGi string
        // matches a target exactly.
        Set<String> target = new HashSet<String>(Arrays.asList(targets));
        for (Iterator<? extends MLinuxSupportedPlatform> it = definition
                .getInstallDefinition().getProfile().getSupportedPlatforms()
                .getLinuxPlatforms().iterator(); it.hasNext();) {
            if (!target.contains(it.next().toOSGi(false))) {
                // Removal goes through the iterator so the sorted set can be edited during the
                // loop without a `ConcurrentModificationException`.
                it.remove();
            }
        }
    }

    @Override
    protected void updatePluginTargetEnvironments(
            MInstallerDefinition definition, String[] targets) {
        // Mirrors `updateProfileTargetEnvironments`, but prunes the Eclipse plugin's platform set
        // in place.
        Set<String> target = new HashSet<String>(Arrays.asList(targets));
        for (Iterator<? extends MLinuxSupportedPlatform> it = definition
                .getInstallDefinition().getEclipsePlugin()
                .getSupportedPlatforms().getLinuxPlatforms().iterator(); it
                .hasNext();) {
            if (!target.contains(it.next().toOSGi(false))) {
                it.remove();
            }
        }
    }

    private File getTargetBinScript() {
        // Yields `<installer name>-linux.run` in the request's base directory; `getPackageFile`
        // returns this same file.
        return new File(getRequest().getBaseDirectory(), resolveInstallerName()
                + "-" + getArchiveNameSuffix() + ".run");
    }

    @Override
    protected File getAboutFile(String suffix) {
        return new File(getRequest().getBaseDirectory(), resolveInstallerName()
                + "-" + getArchiveNameSuffix() + ".about." + suffix);
    }

    private File getInstallerTGZ() {
        return new File(getRequest().getBaseDirectory(), resolveInstallerName()
                + "-" + getArchiveNameSuffix() + ".tgz");
    }

    @Override
    protected void cleanPlatformSpecificBeforeBuild() {
        // The script must not exist beforehand, because `packageNativeInstaller` fails when
        // `createNewFile` reports that the file is already there.
        getTargetBinScript().delete();
    }

    @Override
    protected void setConfigIniOSDefaults(Properties settings) {
        // Default settings and artifacts locations, given as `../..` relative paths with offset 0;
        // the built `.run` file records its own artifacts offset in the appended properties block.
        settings.setProperty("pulse.settings.directory", "../../settings");
        settings.setProperty("pulse.artifact.bin.path", "../../artifacts.bin");
        settings.setProperty("pulse.artifact.bin.offset", "0");
    }

    private String getTemplateContent() throws IOException {

        // `toFileURL` gives a file-system URL for the bundle entry, so the template can be read
        // with a plain `FileReader`.
        URL url = FileLocator.toFileURL(InstallerToolsActivator.getDefault()
                .getBundle().getEntry("resources/linux/bintemplate.sh"));
        File tmpBuiltIn = new File(url.getFile());
        BufferedReader br = new BufferedReader(new FileReader(tmpBuiltIn));
        try {
            StringBuffer sb = new StringBuffer();
            String line;
            // Lines are rejoined with `\n` whatever their original endings were, and the final
            // line also gets a trailing newline.
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Loads the `ArchDetect.class` bundle resource as raw bytes; they are written into the tools
     * folder so the class travels inside the tgz.
     */
    private byte[] getArchDetectContent() throws IOException {

        URL url = FileLocator.toFileURL(InstallerToolsActivator.getDefault()
                .getBundle().getEntry("resources/linux/ArchDetect.class"));
        File tmpBuiltIn = new File(url.getFile());
        InputStream is = new FileInputStream(tmpBuiltIn);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamServices.copy(is, out);
            return out.toByteArray();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected PackagedBinary packageNativeInstaller(IProgressMonitor monitor) {

        File targetBinScript = getTargetBinScript();
        String installerName = resolveInstallerName() + "-"
                + getArchiveNameSuffix();
        // Artifacts are appended only when the request has bundle artifacts and the resources file
        // exists; otherwise no artifacts offset or length properties are written.
        File artifactsFile = getRequest().hasInstallerBundleArtifacts()
                && ((NativeCommonContent) getContent()).resourcesTargetFile
                        .exists()
                        ? ((NativeCommonContent) getContent()).resourcesTargetFile
                        : null;
        File installerFile = getInstallerTGZ();

        long artifactsSize = 0;
        boolean hasArtifacts = false;
        byte[] contentBytes = new byte[0];

        if (artifactsFile != null) {
            hasArtifacts = true;
            artifactsSize = artifactsFile.length();
        }
        try {
            File installerFolder = new File(getContent().workDirectory + "/"
                    + SPI_DIR_NAME);
            File toolsDir = new File(installerFolder, "tools");
            toolsDir.mkdirs();
            File toolFile = new File(toolsDir, "ArchDetect.class");
            FileOutputStream toolOS = new FileOutputStream(toolFile);
            toolOS.write(getArchDetectContent());
            toolOS.close();

            // The tgz is taken to start at byte 8192 of the `.run` file, and every later offset is
            // derived from this value.
            int installerOffset = 8192;

            if (!targetBinScript.createNewFile()) {
                throw new RuntimeException("Unable to create binary script.");
            }

            // Both launchers are made executable before the folder is archived.
            chmod(new File(getContent().installerTargetDirectory,
                    "pulse-one-32"));
            chmod(new File(getContent().installerTargetDirectory,
                    "pulse-one-64"));

            Set<String> entries = new HashSet<String>();
            entries.add("installer/pulse-one-32");
            entries.add("installer/pulse-one-64");
            // Archives the whole `pulse-one` folder, including the tools just written, together
            // with the entry set naming the two launchers.
            CompressionService.compressTgz(installerFile, new File(
                    getContent().workDirectory, SPI_DIR_NAME), entries,
                    monitor);

            SortedProperties props = new SortedProperties();
            // Artifacts start right after the padded tgz; for a 10000-byte tgz, padding gives
            // 12288, so the offset is 8192 + 12288 = 20480.
            long propsResOffset = installerOffset
                    + getPaddedSize(installerFile.length());
            if (artifactsFile != null) {
                props.setProperty("pulse.artifact.bin.offset",
                        String.valueOf(propsResOffset));
                props.setProperty("pulse.artifact.bin.length",
                        String.valueOf(artifactsSize));
            }
            props.setProperty("pulse.build.time",
                    new Date().toString());
            ByteArrayOutputStream propsout = new ByteArrayOutputStream();
            // `store` writes in `SortedProperties` order with no header comment, though a
            // timestamp comment line is still emitted.
            props.store(propsout, null);

            byte[] propsBytes = propsout.toByteArray();
            ByteArrayOutputStream propsBufferOS = new ByteArrayOutputStream();
            DataOutputStream binDataStreamWrapper = new DataOutputStream(
                    propsBufferOS);
            // The properties block is a 4-byte big-endian length followed by the properties bytes;
            // it is written last and is not padded.
            binDataStreamWrapper.writeInt(propsBytes.length);
            binDataStreamWrapper.write(propsBytes);
            binDataStreamWrapper.flush();
            propsBytes = propsBufferOS.toByteArray();

            // Fill in the sizes and name placeholders of the script template
            String scriptContent = getTemplateContent();
            // `INSTALLERSIZE` is the tgz length in blocks; 10000 bytes gives 3.
            scriptContent = scriptContent.replaceAll("INSTALLERSIZE",
                    String.valueOf(getSizeInBlocks(installerFile.length())));
            scriptContent = scriptContent.replaceAll("INSTALLERNAME",
                    installerName);
            // `PROPSPAD` is the byte offset of the properties block; with a 20480 artifacts offset
            // and 5000 artifacts bytes (padded to 8192), it is 28672. With no artifacts, it equals
            // the artifacts offset.
            scriptContent = scriptContent
                    .replaceAll(
                            "PROPSPAD",
                            String.valueOf(propsResOffset
                                    + getPaddedSize(artifactsSize)));
            // `INSTREALSIZE` is the unpadded tgz length, so the extractor can trim the padding
            // spaces.
            scriptContent = scriptContent.replaceAll("INSTREALSIZE",
                    String.valueOf(installerFile.length()));

            FileOutputStream fosTmp = new FileOutputStream(targetBinScript);
            try {
                // The script, tgz and artifacts are each space-padded to a block boundary; the
                // order must match the offsets computed above.
                copy(fosTmp, scriptContent.getBytes(), true);
                copy(fosTmp, installerFile);
                if (hasArtifacts) {
                    copy(fosTmp, artifactsFile);
                }
                copy(fosTmp, propsBytes, false);
            } finally {
                fosTmp.close();
            }
            chmod(targetBinScript);
        } catch (Exception e) {
            getRequest().getResult().addError("Unable to package installer", e);
        } finally {
            // The tgz is deleted in every case, because its bytes now live inside the `.run` file.
            installerFile.delete();
        }
        return new PackagedBinary(targetBinScript.getName(),
                PackagedBinaryOS.LINUX, targetBinScript.getAbsolutePath());
    }

    /**
     * Number of blocks needed to hold the given length, rounded up.
     */
    private static final int getSizeInBlocks(long length) {
        // Zero length gives zero blocks; for example, 4096 gives 1 and 4097 gives 2.
        if (length == 0)
            return 0;
        if (length % BLOCK_SIZE == 0) {
            return (int) length / BLOCK_SIZE;
        } else {
            return (int) (length / BLOCK_SIZE) + 1;
        }
    }

    /**
     * Rounds up to the next block multiple: 4097 becomes 8192, while 0 and exact multiples stay
     * unchanged.
     */
    private static final long getPaddedSize(long length) {
        if (length == 0)
            return 0;
        if (length % BLOCK_SIZE == 0) {
            return length;
        } else {
            return ((int) (length / BLOCK_SIZE) + 1) * BLOCK_SIZE;
        }
    }

    /**
     * A single 1 MiB buffer is shared by every `copy` call, so copies on one builder instance must
     * not run concurrently.
     */
    private byte[] buf = new byte[1024 * 1024];

    private void copy(OutputStream outputStream, byte[] buffer, boolean isBlock)
            throws IOException {
        copy(outputStream, new ByteArrayInputStream(buffer), isBlock);
    }

    private final void copy(OutputStream outputStream, InputStream in,
            boolean isBlock) throws IOException {
        long total = 0;
        int read;
        // Reads until `read` returns 0 or -1, counting the bytes so padding can be computed
        // afterwards.
        while ((read = in.read(buf)) > 0) {
            outputStream.write(buf, 0, read);
            total += read;
        }
        if (isBlock) {
            // Pads with spaces up to the block boundary; 5000 copied bytes get 3192 spaces, and an
            // exact multiple gets none.
            byte padding[] = new byte[(int) (getPaddedSize(total) - total)];
            Arrays.fill(padding, (byte) ' ');
            outputStream.write(padding, 0, padding.length);
        }
    }

    /**
     * Files are always copied with block padding, and the stream is closed even if the copy
     * throws.
     */
    private void copy(OutputStream outputStream, File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            copy(outputStream, in, true);
        } finally {
            in.close();
        }
    }

    @Override
    protected void postProcessInstallerContent(IProgressMonitor monitor) {
        // Three units of work; the last one is reported even when an error was caught.
        SubMonitor sub = SubMonitor.convert(monitor, 3);
        try {
            File installerFolder = getContent().installerTargetDirectory;

            // x86
            IInstallableUnit gtkLinux32IU = findInstallerIU("org.eclipse.equinox.launcher.gtk.linux.x86");
            // Builds the relative path as `plugins/<id>_<version>` from the launcher unit found
            // for GTK x86, and passes it to the ini adapter.
            String relativePath32 = "plugins/" + gtkLinux32IU.getId() + "_"
                    + gtkLinux32IU.getVersion().toString();
            // Writes a 32-bit copy of `pulse-one.ini`, rewritten through `EclipseINIAdapter`.
            copy(installerFolder, "pulse-one.ini", "pulse-one-32.ini",
                    new EclipseINIAdapter(relativePath32, 1.0));
            sub.worked(1);

            // x86_64
            copyLinux64LauncherIni(installerFolder);
            sub.worked(1);
            // The shared ini is deleted only after both variants were written; if anything earlier
            // throws, it remains in place.
            delete(installerFolder, "pulse-one.ini");
        } catch (Exception e) {
            getRequest().getResult().addError(
                    "Error post-processing installer content", e);
        }
        sub.worked(1);
    }

    @Override
    protected String getOS() {
        return "linux";
    }

    @Override
    protected File getPackageFile() {
        // The package handed back to the build is the `.run` script, not the intermediate tgz.
        return getTargetBinScript();
    }
}

/*
 * Builds the Windows self-extracting installer: the JRE and the staged installer directory are
 * packed into 7-Zip archives, and a self-extractor config is written with fixed-width
 * placeholders. createExe then joins the patched extractor header, that config with its real
 * offsets, the installer archive, the optional JRE archive, the optional artifacts file and a
 * length-prefixed properties block into one EXE. An optional external script then signs the EXE.
 * Platform lists in the definition are filtered to the allowed OSGi environment strings. Launcher
 * .ini files and elevated launchers are added to the staged content. All state is read through the
 * base class's getRequest() and getContent().
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.model.MBuildSettings;
import com.privavik.pulse.installer.model.MCapabilities;
import com.privavik.pulse.installer.model.MExeSigning;
import com.privavik.pulse.installer.model.MInstallerBranding;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MJreForInstaller;
import com.privavik.pulse.installer.model.MSystemJreVersion;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.internal.InstallerToolsActivator;
import com.privavik.pulse.tools.installer.model.NativeBuildRequest;
import com.privavik.pulse.tools.installer.model.PackagedBinary;
import com.privavik.pulse.tools.installer.model.PackagedBinaryOS;
import com.privavik.pulse.tools.installer.winres.IconInfo;
import com.privavik.pulse.tools.installer.winres.WindowsExecutableResources;
import com.privavik.pulse2.common.util.ProcessMonitor;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public class WindowsInstallerBuilder extends AbstractInstallerBuilder {
	
	/**
	 * OSGi environment strings; getInstallerTargetEnvironments always returns both, and profile
	 * and plugin platforms are compared with them in this same string form.
	 */
	public static final String WINDOWS_64BIT = "osgi.os=win32,osgi.ws=win32,osgi.arch=x86_64";
	public static final String WINDOWS_32BIT = "osgi.os=win32,osgi.ws=win32,osgi.arch=x86";
	
	/**
	 * The bundled JRE directory must carry this name: packageNativeInstaller rejects any other,
	 * and the extractor config reports it as BundledJREDirName.
	 */
	private static final String JRE_DIR_NAME = "jre";
	private static final String EXT_7Z = ".7z";
	private static final String SPI_DIR_NAME = "pulse-one";
	private static final String UTF_8 = "utf-8";

	/**
	 * createExe substitutes each of these four tokens twice: first with PADDED_OFFSET to measure
	 * the config, then with pad() values of the same width, so the config's byte length stays the
	 * same.
	 */
	private static final String OFFLINE_OFFSET_PLACEHOLDER = "<<offline-offset>>";
	private static final String JRE_OFFSET_PLACEHOLDER = "<<jre-offset>>";
	private static final String SIZE_PLACEHOLDER = "<<size>>";
	private static final String SIZE_10k_PLACEHOLDER = "<<size+10k>>";

	/**
	 * Zero padding of 10 characters, wide enough to carry the largest
	 * offset and size values we need.
	 */
	private static final String PADDED_OFFSET = "0000000000";
	
	/**
	 * Only widens MaxSize in the extractor config, leaving room for bytes the signing script may
	 * add after createExe has written the file.
	 */
	private static final int MAX_SIGNATURE_SIZE = 10240; // 10k added to the maximum SFX size
	
	@Override
	protected String getArchiveNameSuffix() {
		return "windows";
	}

	@Override
	protected String getNativeInstallerRelativePath() {
		return "pulse-one/installer";
	}

	@Override
	protected String getNativeResourcesRelativePath() {
		return "artifacts.bin";
	}

	@Override
	protected String getNativeSettingsRelativePath() {
		return "pulse-one/settings";
	}
	
	@Override
	protected String[] getInstallerTargetEnvironments() {
		return new String[] {
				WINDOWS_32BIT,
				WINDOWS_64BIT
		};
	}

	@Override
	protected String[] getProfileTargetEnvironments() {
		// The definition without defaults is read, so a null result means no Windows platforms
		// were chosen explicitly; the caller gets null rather than an empty array.
		SortedSet<MWindowsSupportedPlatform> platforms = getRequest().getDefinitionWithoutDefaults()
			.getInstallDefinition().getProfile().getSupportedPlatforms().getWindowsPlatforms();
		if (platforms == null || platforms.isEmpty()) {
			return null;
		}
		
		List<String> targets = new ArrayList<String>();
		for (MWindowsSupportedPlatform platform : platforms) {
			targets.add(platform.toOSGi(false));
		}
		return targets.toArray(new String[targets.size()]);
	}

	@Override
	protected String[] getPluginTargetEnvironments() {
		SortedSet<MWindowsSupportedPlatform> platforms = getRequest().getDefinitionWithoutDefaults()
			.getInstallDefinition().getEclipsePlugin().getSupportedPlatforms().getWindowsPlatforms();
		if (platforms == null || platforms.isEmpty()) {
			return null;
		}
		
		List<String> targets = new ArrayList<String>();
		for (MWindowsSupportedPlatform platform : platforms) {
			targets.add(platform.toOSGi(false));
		}
		return targets.toArray(new String[targets.size()]);
	}

	@Override
	protected void updateProfileTargetEnvironments(MInstallerDefinition def,	String[] environments) {
		// Entries of the definition's Windows platform set that are not in environments are
		// removed in place, so the definition itself changes. Duplicates in environments collapse
		// in this set, and environments must not be null because Arrays.asList would throw.
		Set<String> supportedTargets = new HashSet<String>(Arrays.asList(environments));
		for(Iterator<MWindowsSupportedPlatform> iter = def.getInstallDefinition().getProfile().getSupportedPlatforms().getWindowsPlatforms().iterator();
			iter.hasNext(); ) {
			MWindowsSupportedPlatform existingPlatform = iter.next();
			if (!supportedTargets.contains(existingPlatform.toOSGi(false))) {
				// Removal goes through the iterator, so the set is not changed behind the loop.
				iter.remove();
			}
		}
	}

	@Override
	protected void updatePluginTargetEnvironments(MInstallerDefinition def,	String[] environments) {
		// Same filtering as for the profile, but applied to the Eclipse plugin's platform set.
		Set<String> supportedTargets = new HashSet<String>(Arrays.asList(environments));
		for(Iterator<MWindowsSupportedPlatform> iter = def.getInstallDefinition().
				getEclipsePlugin().getSupportedPlatforms().getWindowsPlatforms().iterator();
			iter.hasNext(); ) {
			MWindowsSupportedPlatform existingPlatform = iter.next();
			if (!supportedTargets.contains(existingPlatform.toOSGi(false))) {
				iter.remove();
			}
		}
	}
	
	private File getTargetEXE() {
		String name = resolveInstallerName();
		// For an installer name "Foo" this gives "Foo-windows.exe" in the request's base
		// directory; getPackageFile and cleanPlatformSpecificBeforeBuild use the same path.
		return new File(getRequest().getBaseDirectory(), name + "-" + getArchiveNameSuffix() + ".exe");
	}
	
	@Override
	protected File getAboutFile(String ext) {
		// For ext "html" and name "Foo" this yields "Foo-windows.about.html", next to the EXE.
		return new File(getRequest().getBaseDirectory(),
				resolveInstallerName() + "-" + getArchiveNameSuffix() + ".about." + ext);
	}
	
	@Override
	protected void cleanPlatformSpecificBeforeBuild() {
		File target = getTargetEXE();
		// The delete result is ignored, so a missing EXE is not an error.
		target.delete();
	}
	
	@Override
	protected void setConfigIniOSDefaults(Properties properties) {
		// These are relative fallbacks with offset 0. When artifacts are present, createExe writes
		// the real pulse.artifact.bin.offset into the metadata block appended to the EXE.
		properties.setProperty("pulse.settings.directory", "../../settings");
		properties.setProperty("pulse.artifact.bin.path", "../../../artifacts.bin");
		properties.setProperty("pulse.artifact.bin.offset", "0");
	}

	@Override
	protected PackagedBinary packageNativeInstaller(IProgressMonitor monitor) {
		// Progress is split into 100 units across JRE compression or extraction and EXE creation.
		// The other steps draw on no child monitor, apart from sub.worked(1).
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		
		File targetEXE = getTargetEXE();
		MJreForInstaller jre = ((NativeBuildRequest) getRequest()).getTarget()
			    .getNativeInstaller().getPlatforms().getWindows()
			    .getJre();
		File inputJre = null;
		// Default minimum JRE version for the extractor. It is replaced only when the windows JRE
		// settings give a minimum system JRE version.
		String minimumSystemJreVersion = "1.5";
		if (jre != null) {
			String path = jre.getBundledJrePath();
			if (path != null) {
				inputJre = new File(path);
				// A relative bundled JRE path is resolved against the definition directory, not
				// the process working directory.
				if (!inputJre.isAbsolute()) {
					inputJre = new File(getRequest().getDefinitionDirectory(), inputJre.getPath());
				}
				inputJre = inputJre.getAbsoluteFile();
			}
			
			MSystemJreVersion systemJreVersionValue = jre.getMinimumSystemJreVersionSafe();
			if (systemJreVersionValue != null) {
				minimumSystemJreVersion = systemJreVersionValue.getConfigVersion();
			}
		}
		File workJre = null;
		// A bundled JRE that is a plain file is used directly as the 7z archive. A directory is
		// instead compressed into jre.7z in the work directory.
		if (inputJre != null) {
			if (inputJre.isFile()) {
				workJre = inputJre;
			} else {
				workJre = new File(getContent().workDirectory,
						JRE_DIR_NAME + EXT_7Z);
			}
		}
		File artifactsFile = null;
		if (getRequest().hasInstallerBundleArtifacts()) {
			File f = ((NativeCommonContent) getContent()).resourcesTargetFile;
			if (f.exists()) {
				artifactsFile = f;
			}
		}

		/*
		 * First step of SFX process is to package bundled JRE into its own 7z file.
		 */
		// -- Compress the JRE in the PDE build directory
		boolean precompressedJRE = workJre != null && !workJre.exists();
		// precompressedJRE is true when jre.7z does not exist yet and must be built from a
		// directory. In that case the work split is 30/40/30, otherwise 60/0/40; both sum to 100.
		int compressJREWork = precompressedJRE ? 30 : 60;
		int extractJREWork = precompressedJRE ? 40 : 0;
		int createEXEWork = precompressedJRE ? 30 : 40;
		assert (compressJREWork + extractJREWork + createEXEWork) == 100;
		long jreExtractedSize = 0;
		File pulseOneTmpDir = new File(getContent().workDirectory, SPI_DIR_NAME);		
		if (precompressedJRE) {
			try {
				// The name is checked before compressing because the extractor looks for an
				// unpacked directory named BundledJREDirName.
				if (!JRE_DIR_NAME.equals(inputJre.getName())) {
					getRequest().getResult()
							.addError(
									"JRE must be in a directory called \""
											+ JRE_DIR_NAME
											+ "\"; passed in is [" + inputJre.getName() + "]");
					return null;
				}
				// The unpacked size is measured on the source directory. It is later written as
				// pulse.bundled.jre.extracted.size.
				jreExtractedSize = PlatformServices.getInstance()
						.calculateDiskUsage(inputJre);

				/*
				 * On Windows, compress a copy of the JRE's parent directory made
				 * under %WINDIR%\temp.
				 */
				if ("win32".equals(Platform.getOS())) {
					// EnvironmentValues upper-cases its keys, so this lookup does not depend on
					// how the variable name is cased on the host.
					String prop = EnvironmentValues.instance.getProperty("WINDIR");
					// create "temp" folder
					File tmpDir = File.createTempFile("compress7z", ".pulse", new File(prop, "temp"));
					// createTempFile only reserves a unique name by making a file. Deleting it and
					// calling mkdir turns that name into a directory, which the finally block
					// removes with everything copied into it.
					try {
						tmpDir.delete();
						tmpDir.mkdir();
						// copy the jre's parent dir to "temp" folder
						PlatformServices.getInstance().copyAll(inputJre.getParentFile(), tmpDir, null, new NullProgressMonitor());
						// 7zip the contents of the "temp" folder
						compress7zip(workJre, tmpDir, sub.newChild(compressJREWork), ".");
					} finally {
						// delete "temp" folder
						PlatformServices.getInstance().deleteAll(tmpDir, new NullProgressMonitor());
					}
				} else {
					// Off Windows the parent directory is compressed in place with the JRE
					// directory name as the entry, so the archive's top entry is named jre.
					compress7zip(workJre, inputJre.getParentFile(), sub.newChild(extractJREWork), inputJre.getName());
				}
			} catch (Exception e) {
				getRequest().getResult().addError(
						"Failed to compress JRE with 7-Zip", e);
				return null;
			}
		} else if (workJre != null) {
			try {
				// For a JRE that is already a 7z file, the archive is unpacked into a throwaway
				// temp directory only to measure its unpacked size. The directory is then deleted.
				File tempDir = File.createTempFile(
						"jre-extract-", ".pulse");
				try {
					tempDir.delete();
					tempDir.mkdir();
					// Offset 0 and the full file length extract the whole archive.
					IStatus status = PlatformServices.getInstance().extract7z(
							workJre, 0, workJre.length(), tempDir,
							new NullProgressMonitor());
					if (!status.isOK()) {
						getRequest().getResult().add(status);
						return null;
					}
					jreExtractedSize = PlatformServices.getInstance()
							.calculateDiskUsage(tempDir);
				} finally {
					PlatformServices.getInstance().deleteAll(tempDir,
							new NullProgressMonitor());
				}
			} catch (Exception e) {
				getRequest().getResult().addError(
						"Failed to calculate JRE size", e);
				return null;
			}
		}
		// The digest is computed only for an archive that exists. A failure is recorded as an
		// error, but the build goes on.
		if (workJre != null && workJre.exists()) {
			try {
				SettingsGenerator
						.updateDigestFor(workJre, "pulse.integrity.digest.jre",
								getInstallerConfigIni());
			} catch (Exception e) {
				getRequest().getResult().addError(
						"Could not calculate digest for the 7z'd JRE", e);
			}
		}

		/*
		 * Compress the PDE-built installer+offlineinstall binaries
		 */
		File installerPackage = new File(getContent().workDirectory, SPI_DIR_NAME
				+ EXT_7Z);
		// Removes any archive left from an earlier build before compressing again.
		installerPackage.delete();
		try {
			// Same Windows handling as for the JRE: the staged directory is copied under
			// %WINDIR%\temp and compressed from there as ".".
			if ("win32".equals(Platform.getOS())) {
				File startingPath = new File(getContent().workDirectory, SPI_DIR_NAME);
				String prop = EnvironmentValues.instance.getProperty("WINDIR");
				// create "temp" folder
				File tmpDir = File.createTempFile("compress7z", ".pulse", new File(prop, "temp"));
				try {
					tmpDir.delete();
					tmpDir.mkdir();
					// copy SPI dir to "temp" folder
					PlatformServices.getInstance().copyAll(startingPath, tmpDir, null, new NullProgressMonitor());
					// 7zip the contents of the "temp" folder
					compress7zip(installerPackage, tmpDir, sub.newChild(compressJREWork), ".");
				} finally {
					// delete "temp" folder
					PlatformServices.getInstance().deleteAll(tmpDir, new NullProgressMonitor());
				}
			} else {
				compress7zip(installerPackage,
						new File(getContent().workDirectory, SPI_DIR_NAME), sub.newChild(compressJREWork), ".");
			}
		} catch (Exception ex) {
			getRequest().getResult().addError("Failed to compress SPI installer with 7-Zip", ex);
			return null;
		}

		// Free space for MinFreeSpace is the byte total of the staged directory plus the bundled
		// JRE. For a JRE archive file that is its compressed length; for a directory it is the sum
		// of its file lengths.
		long freeSpaceNeeded = computeSize(pulseOneTmpDir)
				+ (inputJre != null ? computeSize(inputJre) : 0);

		InstallerBuildConfigurationKeys keys = getRequest().getConfigurationKeys();
		String installerName = get(keys, PulseBuilderKeys.INSTALLER_NAME);
		String baseName = get(keys, PulseBuilderKeys.TEMP_DIR_BASE_NAME);
		// For example "myinstaller" becomes "myinstal", and TempDirFormat below becomes
		// "myinstal.%03x".
		if (baseName.length() > 8) {
			getRequest()
					.getResult()
					.addWarning(
							"pulse.build.temp.dir.base.name"
									+ " is longer than 8 characters and has been truncated (was: "
									+ baseName + ")");
			baseName = baseName.substring(0, 8);
		}
		
		String jreDownloadUrl32 = get(keys, PulseBuilderKeys.INSTALLER_JRE_DOWNLOAD_URL_32BIT);
		String jreDownloadUrl64 = get(keys, PulseBuilderKeys.INSTALLER_JRE_DOWNLOAD_URL_64BIT);
		String brokenFileMessage = get(keys, PulseBuilderKeys.INSTALLER_BROKEN_SFX_FILE_MESSAGE);
		String outOfDiskSpaceMessage = get(keys,
				PulseBuilderKeys.INSTALLER_SFX_INSUFFICIENT_DISK_SPACE_MESSAGE);

		/*
		 * Create SFX config file with placeholders
		 */
	    StringWriter sfxConfigWriter = new StringWriter();
	    // The config lies between the begin and end marker lines and uses CRLF line ends. It is
	    // later encoded as UTF-8 in createExe.
	    sfxConfigWriter.append(";!@Install@!UTF-8!\r\n");
	    sfxConfigWriter.append("GUIFlags=\"264\"\r\n");
	    sfxConfigWriter.append("GUIMode=\"0\"\r\n");
	    sfxConfigWriter.append(MessageFormat.format("TempDirFormat=\"{0}.%03x\"\r\n", baseName));
	    sfxConfigWriter.append("Progress=\"yes\"\r\n");
	    // Only the four placeholder constants are substituted in createExe. The <<32|64>>,
	    // <<jre-exe-or-dll>> and <<exe>> tokens are written as they stand.
	    sfxConfigWriter.append("ExecuteFile="
						    	+ "\"installer\\"
						    	+ SPI_DIR_NAME
						    	+ "-<<32|64>>.exe\""
						    	+ "\r\n");
	    // OFFLINE_OFFSET_PLACEHOLDER becomes the start offset of the metadata block appended at
	    // the end of the EXE.
	    sfxConfigWriter.append("ExecuteParameters=" 
						    	+ "\"-vm \\\"<<jre-exe-or-dll>>\\\" \\\"<<exe>>\\\" " 
						    	+ OFFLINE_OFFSET_PLACEHOLDER
						    	+ "\""
						    	+ "\r\n");
	    sfxConfigWriter.append("BundledJREOffset=\"" 
		    				+ JRE_OFFSET_PLACEHOLDER + "\"\r\n");
	    sfxConfigWriter.append("BundledJREDirName=\""
						    	+ JRE_DIR_NAME 
						    	+ "\"\r\n");
	    
	    String noJREMessage = get(keys, PulseBuilderKeys.NO_JRE_MESSAGE);
	    String jreDownloadConfirmationMessage = get(keys, PulseBuilderKeys.DOWNLOAD_CONFIRMATION_MESSAGE);
	    String jreDownloadFailedMessage = get(keys, PulseBuilderKeys.DOWNLOAD_FAILED_JRE_MESSAGE);
	    sfxConfigWriter.append("NoJREMessage=" + noJREMessage + "\r\n");
	    sfxConfigWriter.append("JREDownloadConfirmationMessage=" + jreDownloadConfirmationMessage + "\r\n");
	    sfxConfigWriter.append("JREDownloadFailedMessage=" + jreDownloadFailedMessage + "\r\n");
	    
	    // Download URLs are written only when they are non-blank after trimming.
	    if (jreDownloadUrl32 != null && jreDownloadUrl32.trim().length() > 0) {
	        sfxConfigWriter.append("JREDownloadURL32=\"" + jreDownloadUrl32 + "\"\r\n");
	    }
	    if (jreDownloadUrl64 != null && jreDownloadUrl64.trim().length() > 0) {
	        sfxConfigWriter.append("JREDownloadURL64=\"" + jreDownloadUrl64 + "\"\r\n");
	    }
	    
	    String titleMessage = get(keys, PulseBuilderKeys.TITLE_MESSAGE);
	    String jreDownloadTitle = get(keys, PulseBuilderKeys.JRE_DOWNLOAD_TITLE);
	    String jreExtractTitle = get(keys, PulseBuilderKeys.JRE_EXTRACT_TITLE);
	    String extractTitle = get(keys, PulseBuilderKeys.EXTRACT_TITLE);
	    // Each message is used as the MessageFormat pattern, so {0} becomes the installer name,
	    // for example "{0} Setup" gives "Foo Setup". A single apostrophe in these messages is
	    // taken as a MessageFormat quote.
	    sfxConfigWriter.append(MessageFormat.format("Title=" + titleMessage + "\r\n", installerName));
	    sfxConfigWriter.append(MessageFormat.format("JREDownloadTitle=" + jreDownloadTitle + "\r\n", installerName));
	    sfxConfigWriter.append(MessageFormat.format("JREExtractTitle=" + jreExtractTitle + "\r\n", installerName));
	    sfxConfigWriter.append(MessageFormat.format("ExtractTitle=" + extractTitle  + "\r\n", installerName));
	    
	    if (minimumSystemJreVersion != null) {
    		sfxConfigWriter.append("JREMinVersion=\"" 
						    	+ minimumSystemJreVersion 
						    	+ "\"\r\n");
	    }
     	sfxConfigWriter.append("JREMaxVersion=\"999\"\r\n");

     	// MinSize becomes the total size of all parts written by createExe, and MaxSize becomes
     	// that total plus MAX_SIGNATURE_SIZE.
     	sfxConfigWriter.append("MinSize=\"" + SIZE_PLACEHOLDER + "\"\r\n");
     	sfxConfigWriter.append("MaxSize=\"" + SIZE_10k_PLACEHOLDER + "\"\r\n");
     	// Written directly, not as a placeholder, because it is known before the EXE is assembled.
     	sfxConfigWriter.append("MinFreeSpace=\"" 
					     		+ freeSpaceNeeded
					     		+ "\"\r\n");
	    if (brokenFileMessage != null) {
	        sfxConfigWriter.append("BrokenFileMessage=\"" 
		    			    	+ brokenFileMessage
		    			    	+ "\"\r\n");
	    }
    	if (outOfDiskSpaceMessage != null) {
	        sfxConfigWriter.append("OutOfDiskSpaceMessage=\"" 
		    			    	+ outOfDiskSpaceMessage 
						    	+ "\"\r\n");
    	}
    	sfxConfigWriter.append(";!@InstallEnd@!" + "\r\n");
    	String sfxConfig = sfxConfigWriter.toString();
    	
    	/*
    	 *  Configure the version resource in the EXE header
    	 */
    	// Create version strings + look for icon
		MInstallerBranding branding = getRequest().getTarget()
	    	.getInstallerBuild().getBranding();
		String productName = branding != null ? resolveParameters(branding.getProductName()) : "";
		String companyName = branding != null ? resolveParameters(resolveKey(branding.getCompanyName())) : "";
		String copyright = branding != null ? resolveParameters(resolveKey(branding.getCopyright())) : "";
		String fileVersion = resolveParameters("${internal.version}");
		Version parsedVersion = null;
		try { 
			parsedVersion = Version.parseVersion(fileVersion);
		} catch (IllegalArgumentException e) {
			// An unparseable internal version is reported as an error, but the build goes on with
			// 1.0.0 for ProductVersion and the binary version fields. FileVersion keeps the raw
			// string.
			parsedVersion = Version.parseVersion("1.0.0");
			getRequest().getResult().addError("Could not parse internal version using " + parsedVersion.toString() + " for ProductVersion", e);
		}
		Map<String,String> versionStrings = new HashMap<String,String>();
		versionStrings.put("CompanyName", companyName);
		versionStrings.put("FileDescription", productName);
		versionStrings.put("FileVersion", fileVersion);
		// The regex removes the final dot and the extension after it.
		versionStrings.put("InternalName", targetEXE.getName().replaceAll("\\.[^.]+$", ""));
		versionStrings.put("LegalCopyright", copyright);
		versionStrings.put("OriginalFilename", targetEXE.getName());
		versionStrings.put("ProductName", productName);
		// Only three segments are used, so "2.1.0.qualifier" gives "2.1.0".
		versionStrings.put("ProductVersion", parsedVersion.getSegment(0).toString() + "." + 
				parsedVersion.getSegment(1).toString() + "." + parsedVersion.getSegment(2).toString());
    	
		try {
			// With no icon configured, the bundle's default .ico is converted to a file URL so the
			// icon loader can open it by path.
			File iconFile = keys.getImagePath(PulseBuilderKeys.INSTALLER_WINDOWS_ICON);
			if (iconFile == null) {
				iconFile = new File(FileLocator.toFileURL(InstallerToolsActivator.getDefault()
			    	    .getBundle().getEntry("resources/installer.ico"))
			    	    .getFile()).getAbsoluteFile();
			}
			// A fresh copy of the extractor header is loaded for each EXE, because createExe
			// patches the header array in place.
			createExe(targetEXE, versionStrings, parsedVersion, iconFile, 
					loadSfxHeader(), sfxConfig, installerPackage,
					workJre, jreExtractedSize, artifactsFile, sub.newChild(createEXEWork));
		} catch (IOException e) {
			getRequest().getResult().addError(
					"Failed to write the resulting EXE file for the installer", e);
			return null;
		}
		sub.worked(1);
		
		// Add signature, if script is supplied
		File signingScript = getExeSigningScript();
		// Signing runs only when the build settings name a script, and only after the EXE is
		// completely written.
		if (signingScript != null) {
			if (!signingScript.isFile()) {
				getRequest().getResult().addError("Could not find the executable signing script at " + signingScript.getAbsolutePath());
				return null;
			}
			
			// brief pause before running the signing script
			try { Thread.sleep(2500); } catch (Exception ex) {}
			
			// The script gets the EXE's absolute path as its only argument and runs in the EXE's
			// directory.
			List<String> args = new ArrayList<String>();
			args.add(signingScript.getAbsolutePath());
			args.add(targetEXE.getAbsolutePath());
			try {
				Process proc = Runtime.getRuntime().exec(args.toArray(new String[args.size()]), null, targetEXE.getParentFile());
				ProcessMonitor pm = new ProcessMonitor(proc);
				int maxWaitSeconds = 60; // 60 seconds to sign target
				// Waits at most 60 seconds. An error reported by ProcessMonitor fails the whole
				// packaging and returns null.
				pm.waitForTermination(maxWaitSeconds * 1000L);
				if (pm.hasError()) {
					getRequest().getResult().addError("Could not sign " + targetEXE + " in " + maxWaitSeconds + " seconds.\n" + pm.getErrorMessage());
					return null;
				}
			} catch (IOException e) {
				getRequest().getResult().addError("Could not launch the executable signing script at " + signingScript.getAbsolutePath(), e);
				return null;
			}
		}

		return new PackagedBinary(targetEXE.getName(), PackagedBinaryOS.WINDOWS, targetEXE.getAbsolutePath());
	}
	
	@Override
	protected File getExeSigningScript() {
		// Returns null when build settings, signing settings or the resolved script path are
		// absent, which turns signing off.
		MBuildSettings buildSettings = request.getBestAvailableDefinition().getBuildSettings();
		if (buildSettings == null) return null;
		MExeSigning exeSigning = buildSettings.getExeSigning();
		if (exeSigning == null) return null;
		// resolveParametersOrError may give null here, which is treated as no script rather than a
		// failure.
		String path = resolveParametersOrError(exeSigning.getSignWindowsScript());
		if (path == null) {
			return null;
		} else {
			return new File(path);
		}
	}

	private long computeSize(File aFile) {
		// Sums file lengths recursively. A directory whose listing fails (listFiles returns null)
		// counts as 0, and a missing file counts as 0 through File.length().
		if (aFile.isDirectory()) {
			File [] children = aFile.listFiles();
			long size = 0;
			if (children != null) {
				for (File f : children)
					size += computeSize(f);
			}
			return size;
		} else {
			return aFile.length();
		}
	}

	private String get(InstallerBuildConfigurationKeys keys, TextKey key) {
		// A missing key stays null so callers can skip optional config lines. Other values have
		// their parameters resolved.
		String s = keys.get(key);
		if (s == null)
			return null;
		return resolveParameters(s);
	}
	
	/**
	 * Writes the EXE as header, config, installer 7z, optional JRE 7z, optional artifacts and then
	 * the metadata block. The offsets are computed from part lengths beforehand, so the write
	 * order must stay the same.
	 */
	void createExe(File targetEXE, Map<String,String> versionStrings, Version parsedVersion, File customIconFile, byte[] sfxHeader, 
			String sfxConfig,
			File pulse7zip, File bundled7zipJRE, long bundledUnpackedJreSize, File artifactsBinFile, SubMonitor work) throws IOException {
		String fullSfxConfig = sfxConfig;
		// Zero padding of the same width as pad() output lets the config's final UTF-8 length be
		// measured before the offsets are known.
		fullSfxConfig = fullSfxConfig.replace(OFFLINE_OFFSET_PLACEHOLDER, PADDED_OFFSET);
		fullSfxConfig = fullSfxConfig.replace(JRE_OFFSET_PLACEHOLDER, PADDED_OFFSET);
		fullSfxConfig = fullSfxConfig.replace(SIZE_PLACEHOLDER, PADDED_OFFSET);
		fullSfxConfig = fullSfxConfig.replace(SIZE_10k_PLACEHOLDER, PADDED_OFFSET);

		// Gather size of parts
		int headerSize = sfxHeader.length;
		// The length is taken in UTF-8 bytes, not characters, because the file is written with
		// that encoding.
		int sfxConfigSize = fullSfxConfig.getBytes(UTF_8).length;
		long installerSize = pulse7zip.length();
		long jreSize = bundled7zipJRE == null ? 0L : bundled7zipJRE.length();
		long artifactsBinSize = artifactsBinFile == null ? 0 : artifactsBinFile.length();
		// This equals totalSize: the metadata block starts right after the last payload part.
		long signatureOffset = headerSize + sfxConfigSize + installerSize + jreSize + artifactsBinSize;
		
		// Calculate ranges
		long offsets_jreOffset = headerSize + sfxConfigSize + installerSize;
		// Example with a 100,000-byte header, 1,500-byte config, 2,000,000-byte installer,
		// 30,000,000-byte JRE and no artifacts: the JRE offset is 2,101,500, the artifact offset
		// is 32,101,500 and is then zeroed, and totalSize is 32,101,500.
		long offsets_artifactOffset = offsets_jreOffset + jreSize;
		long totalSize = offsets_artifactOffset + artifactsBinSize;
		
		// A real part can never start at 0 because the header comes first, so 0 marks a missing
		// part both here and in BundledJREOffset.
		if (bundled7zipJRE == null) {
		     offsets_jreOffset = 0L;
		}
		if (artifactsBinFile == null) {
		     offsets_artifactOffset = 0L;
		}

		// Add root properties
		Properties offsetAndSizeProps = new SortedProperties();
		// Keys for a part are written only when that part exists.
		if (offsets_artifactOffset != 0) {
		    offsetAndSizeProps.setProperty("pulse.artifact.bin.offset", String.valueOf(offsets_artifactOffset));
		    offsetAndSizeProps.setProperty("pulse.artifact.bin.length", String.valueOf(artifactsBinSize));
		}
		if (offsets_jreOffset != 0)
		    {
		        offsetAndSizeProps.setProperty("pulse.bundled.jre.offset", String.valueOf(offsets_jreOffset));
		        offsetAndSizeProps.setProperty("pulse.bundled.jre.length", String.valueOf(jreSize));
		        offsetAndSizeProps.setProperty("pulse.bundled.jre.extracted.size", String.valueOf(bundledUnpackedJreSize));
		    }

		// The build time makes the metadata bytes differ from one build to the next.
		offsetAndSizeProps.setProperty("pulse.build.time", (new Date()).toString());
		
		// Turn properties into byte array
		ByteArrayOutputStream offsetOutStream = new ByteArrayOutputStream();
		// The properties are serialized once here, so keys set after this point do not reach the
		// EXE.
		offsetAndSizeProps.store(offsetOutStream, null);
		byte[] offsetBytes = offsetOutStream.toByteArray();
		
		// Add size of properties
		ByteArrayOutputStream propArrayStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(propArrayStream);
		// DataOutputStream writes the length as a 4-byte big-endian int before the properties
		// text, which lets a reader starting at pulse.metadata.offset know how much to read.
		dos.writeInt(offsetBytes.length);
		dos.write(offsetBytes);
		dos.flush();
		
		offsetBytes = propArrayStream.toByteArray();
		
	    // Record the path of the package (debugging output only)
    	offsetAndSizeProps.setProperty("pulse.metadata.path", targetEXE.getAbsolutePath());
	    // Record where the metadata block starts; it is appended to the end of the EXE
	    // after the "artifacts.bin" payload
	    offsetAndSizeProps.setProperty("pulse.metadata.offset", String.valueOf(signatureOffset));
		
		// Write out offsets, for debugging
		File offsetFile = new File(getContent().workDirectory, "offsets.txt");
		// offsets.txt also gets pulse.metadata.path and pulse.metadata.offset, which were added
		// after serialization and so appear only in this debug file.
		BufferedOutputStream offsetsOut = new BufferedOutputStream(new FileOutputStream(offsetFile));
		try {
			offsetAndSizeProps.store(offsetsOut, null);
		} finally {
			offsetsOut.close();
		}
		
		// Add the real offsets to the SFX config
		String sfxConfigWithOffset = sfxConfig.replace(OFFLINE_OFFSET_PLACEHOLDER, pad(signatureOffset));
		sfxConfigWithOffset = sfxConfigWithOffset.replace(JRE_OFFSET_PLACEHOLDER, pad(offsets_jreOffset));
		sfxConfigWithOffset = sfxConfigWithOffset.replace(SIZE_PLACEHOLDER, pad(totalSize));
		sfxConfigWithOffset = sfxConfigWithOffset.replace(SIZE_10k_PLACEHOLDER, pad(
				totalSize 
				+ MAX_SIGNATURE_SIZE
		));

		// Progress units are bytes written. The int cast holds only while the sum stays within int
		// range.
		int totalWork = (int)
				(signatureOffset /* copy headers + 7z parts */ 
				+ offsetBytes.length /* copy the size-prefixed metadata block */
				);
		work.setWorkRemaining(totalWork);
		
		// Problems in resource editing and icon loading are gathered as warnings and do not stop
		// the build. If the icon cannot be loaded, the header keeps its existing icons.
		WindowsExecutableResources winres = new WindowsExecutableResources(sfxHeader);
		List<String> warnings = new ArrayList<String>();
		winres.updateVersionStrings(versionStrings, warnings);
		if (customIconFile != null) {
			List<IconInfo.ImageData> iconDatas = new ArrayList<IconInfo.ImageData>();
			// try to load the custom icon file
			IconInfo.ImageData[] customIconImageDatas = null;
			try {
				customIconImageDatas = new IconInfo.ImageLoader().load(customIconFile.getPath());
			} catch (RuntimeException e) {
				warnings.add("Cannot load " + customIconFile + ": " + e.getMessage());
			}
			if (customIconImageDatas != null) {
				// An icon file that parses to no images is reported in the same way as one that
				// fails to load.
				if (customIconImageDatas.length == 0) {
					warnings.add("Cannot load " + customIconFile);
				} else {
					// use custom icon images
					iconDatas.addAll(Arrays.asList(customIconImageDatas));
					winres.replaceIcons(iconDatas, warnings);
				}
			}
		}
		for (String warning : warnings) {
			getRequest().getResult().addWarning(warning);
		}

		// The binary version fields are patched directly in the header bytes, separately from the
		// version strings.
		replaceVersionInHeader(sfxHeader, encodeVersion(parsedVersion));
		
		FileOutputStream os = new FileOutputStream(targetEXE);
		try {
			work.subTask("Copying header...");
			// Each part gets a child monitor sized by its byte count, matching the totalWork given
			// above.
			copy(os, sfxHeader, work.newChild(headerSize));
		
			work.subTask("Copying config...");
			copy(os, sfxConfigWithOffset.getBytes(UTF_8), work.newChild(sfxConfigSize));
			
			work.subTask("Copying SPI...");
			copy(os, pulse7zip, work.newChild((int) installerSize));
			
			if (bundled7zipJRE != null) {
				work.subTask("Copying JRE...");
				copy(os, bundled7zipJRE, work.newChild((int) jreSize));
			}
		
			// The artifacts part is copied only if it is a regular file. Its length was already
			// counted in the offsets.
			if (artifactsBinFile != null && artifactsBinFile.isFile()) {
				work.subTask("Copying offline data...");
				copy(os, artifactsBinFile, work.newChild((int) artifactsBinSize));
			}
			
			// append the size-prefixed offset/size properties
			copy(os, offsetBytes, work.newChild(offsetBytes.length));
		} finally {
			os.close();
		}
	}
	
	/**
	* Given a version, convert it to the 8 byte version value used in
	* the binary VS_FIXEDFILEINFO structure.
	*/
	public byte[] encodeVersion(Version version) {
		// For version 1.2.3 the result is {2,0,1,0,0,0,3,0}: minor then major as little-endian
		// 16-bit values, a zero fourth part, then the bugfix value.
		if (version == null) {
			return null;
		}
		
		// The segments are cast to Integer, so the version needs at least three numeric segments.
		// Values above 65535 lose their upper bits in getLowByte and getHighByte; for example 300
		// gives 0x2C and 0x01.
		int major = (Integer) version.getSegment(0);
		int minor = (Integer) version.getSegment(1);
		int bugfix = (Integer) version.getSegment(2);
		
	byte[] b_version =
	{ getLowByte(minor), getHighByte(minor), // minor version bytes
	getLowByte(major), getHighByte(major)// major version bytes
	, 0, 0, // ignored
	getLowByte(bugfix), getHighByte(bugfix)// bugfix version bytes
	};
	
	return b_version;
	}
		
	/**
	 * Get the low byte of an integer
	 * @param number the integer to get the byte from
	 * @return byte a byte containing the low byte
	 */
	private byte getLowByte(int number) { return (byte)(number & 0xFF); }
	
	/**
	 * Get the high byte of an integer
	 * @param number the integer to get the byte from
	 * @return byte a byte containing the high byte
	 */
	private byte getHighByte(int number) { return (byte)(number >> 8 & 0xFF); }
	
	/**
	 * The placeholder is searched for only after the VS_VERSION_INFO marker. Its first two matches
	 * are overwritten with the encoded version. Any missing match throws a RuntimeException, which
	 * createExe does not catch.
	 */
	private void replaceVersionInHeader(byte[] sfxHeader, byte[] version) {
		// "VS_VERSION_INFO" as UTF-16LE
		byte[] find = new byte[30];
		find[0] = 0x56;  // V
		find[2] = 0x53;  // S
		find[4] = 0x5f;  // _
		find[6] = 0x56;  // V
		find[8] = 0x45;  // E
		find[10] = 0x52;  // R
		find[12] = 0x53; // S
		find[14] = 0x49; // I
		find[16] = 0x4f; // O
		find[18] = 0x4e; // N
		find[20] = 0x5f; // _
		find[22] = 0x49; // I
		find[24] = 0x4e; // N
		find[26] = 0x46; // F
		find[28] = 0x4f; // O
		
		// Fixed 8-byte marker expected twice in the bundled header. It is replaced only in the
		// array passed in.
		byte[] oldVersion = new byte[] { (byte)0xAD, (byte)0xBE, (byte)0xAD, (byte)0xDE, (byte)0x34, (byte)0x12, (byte)0xAB, (byte)0x1C };
		int pos1 = indexOf(sfxHeader, find, 0);
		if (pos1 == -1 ) { throw new RuntimeException("Could not find VersionInfo header"); }
		int pos2 = indexOf(sfxHeader, oldVersion, pos1);
		if (pos2 == -1) { throw new RuntimeException("Could not find first placeholder version in header"); }
		// The second search starts 8 bytes after the first match, so the two matches cannot
		// overlap.
		int pos3 = indexOf(sfxHeader, oldVersion, pos2 + 8);
		if (pos3 == -1) { throw new RuntimeException("Could not find second placeholder version in header"); }
		
		// version must be 8 bytes long, as encodeVersion returns, so both fields are covered
		// completely.
		for (int i=0; i < version.length; i++) {
			sfxHeader[pos2+i] = version[i];
			sfxHeader[pos3+i] = version[i];
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------
    public static int indexOf(byte[] data, byte[] pattern, int from) {
    	// Knuth-Morris-Pratt search: returns the first index at or after from where pattern
    	// matches in full, or -1. j counts pattern bytes matched so far and falls back through
    	// failure on a mismatch, so data is never rescanned.
    	int[] failure = computeFailure(pattern);

    	int j = 0;

    	for (int i = from; i < data.length; i++) {
    		while (j > 0 && pattern[j] != data[i]) {
    			j = failure[j - 1];
    		}
    		if (pattern[j] == data[i]) { j++; }
    		// A full match ends at i, so it starts pattern.length - 1 bytes earlier.
    		if (j == pattern.length) {
    			return i - pattern.length + 1;
    		}
    	}
    	return -1;
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    /**
     * Computes the failure function using a boot-strapping process,
     * where the pattern is matched against itself.
     */
    private static int[] computeFailure(byte[] pattern) {
    	// failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
    	// suffix, for example {A,B,A,B} gives {0,0,1,2}.
    	int[] failure = new int[pattern.length];
    
    	int j = 0;
    	for (int i = 1; i < pattern.length; i++) {
    		while (j > 0 && pattern[j] != pattern[i]) {
    			j = failure[j - 1];
    		}
    		if (pattern[j] == pattern[i]) { j++; }
    		failure[i] = j;
    	}

    	return failure;
    }

    @Override
    protected void postProcessInstallerContent(IProgressMonitor monitor) {
    	SubMonitor sub = SubMonitor.convert(monitor, 3);
		try {
			// Update the .ini files 
			File targetPath = getContent().installerTargetDirectory;
	    	// The launcher jar path takes the form plugins/<id>_<version> of the installer IU
	    	// found. A null IU fails here and is reported through the catch block below.
	    	IInstallableUnit equinox32IU = findInstallerIU("org.eclipse.equinox.launcher.i18n.win32.win32.x86");
			String launcherJar32 = "plugins/" + equinox32IU.getId() + "_" + equinox32IU.getVersion().toString(); 
			// Both per-architecture .ini files are derived from the same template. The template is
			// deleted only after both copies are written.
			copy(targetPath, "pulse-one.ini", "pulse-one-32.ini", new EclipseINIAdapter(launcherJar32, 1.0));
			sub.worked(1);
	
			IInstallableUnit equinox64IU = findInstallerIU("org.eclipse.equinox.launcher.i18n.win32.win32.x86_64");
			String launcherJar64 = "plugins/" + equinox64IU.getId() + "_" + equinox64IU.getVersion().toString();
			copy(targetPath, "pulse-one.ini", "pulse-one-64.ini", new EclipseINIAdapter(launcherJar64, 1.35));
			sub.worked(1);

			// Remove template .ini file
			delete(targetPath, "pulse-one.ini");
		} catch (Exception e) {
			// Any failure in this step becomes one recorded error, so the build goes on without
			// the .ini files.
			getRequest().getResult().addError("Error post-processing installer content", e);
		}
		// This last unit is reported even after a failure, so the monitor always receives all of
		// its work.
		sub.worked(1);
	}
    
    private static String pad(long value) {
    	String output = Long.toString(value);
    	// value must have at most ten digits: a longer number makes substring throw.
    	final String padding = PADDED_OFFSET.substring(output.length());
    	return padding + output;
    }

	private byte[] loadSfxHeader() throws IOException {
		String path = "resources/windows/7ZSD_All.sfx";
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The stub is read in full into a new array each call, so patching it in createExe never
		// affects later builds.
		copyAndCloseInput(os, InstallerToolsActivator.getDefault()
				.getBundle().getEntry(path).openStream());
		return os.toByteArray();
	}
	
	/**
	 * Snapshot of environment variables with upper-cased names, built once when the class is first
	 * used, which is the first WINDIR lookup.
	 */
	private static class EnvironmentValues extends Properties {
		private static final long serialVersionUID = 3840422617236847019L;
		public static final EnvironmentValues instance = new EnvironmentValues();
		private EnvironmentValues() {
			try {
				// use the standard API to access environment variables
				for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
					// If System.getenv fails, the catch block falls back to parsing "cmd.exe /c
					// set" output on Windows only. Otherwise the map stays empty.
					this.setProperty(entry.getKey().toUpperCase(), entry.getValue());
				}
			} catch (Exception e) {
				Logger.getLogger(EnvironmentValues.class.getName()).log(Level.WARNING, "Unable to use API to access environment variables", e);
				if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
					try {
						ProcessBuilder pb = new ProcessBuilder();
						pb.command("cmd.exe", "/c", "set");
						pb.redirectErrorStream(true);
						Process proc = pb.start();
						BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
						String line;
						while((line = reader.readLine()) != null) {
							int loc = line.indexOf("=");
							// Each line is split at its first '='. Lines with no '=' or with '='
							// at position 0 are skipped.
							if (loc > 0) {
								this.setProperty(line.substring(0, loc).toUpperCase(), line.substring(loc+1));
							}
						}
					} catch (Exception e2) {
						Logger.getLogger(EnvironmentValues.class.getName()).log(Level.WARNING, "Unable to use spawned cmd.exe to access environment variables", e2);
					}
				}
			}
		}
	}

	@Override
	protected String getOS() {
		// Matches the osgi.os value in the WINDOWS_32BIT and WINDOWS_64BIT environment strings.
		return "win32";
	}

	@Override
	protected File getPackageFile() {
		return getTargetEXE();
	}
	
	@Override
	protected void buildInstallerContent(IProgressMonitor monitor) {
		// The base content is built first. The elevated executables are then added to the target
		// directory only when the capability is enabled.
		super.buildInstallerContent(monitor);
		
		// Add elevated launcher executables when the capability is enabled
		MCapabilities caps = ((NativeBuildRequest)request).getTarget().getInstallerBuild().getCapabilities();
		if (caps != null && caps.hasElevated()) {
	    	try {
				// Each copy has its own try block, so a failure for one architecture does not stop
				// the other.
				copy(resourceFromBundle("resources/windows/pulse-one-32-elevated.exe"), new File(content.installerTargetDirectory, "pulse-one-32-elevated.exe"));
			} catch (IOException e) {
				request.getResult().addError("Could not add elevated executable: pulse-one-32-elevated.exe", e);
			}    	
	    	try {
				copy(resourceFromBundle("resources/windows/pulse-one-64-elevated.exe"), new File(content.installerTargetDirectory, "pulse-one-64-elevated.exe"));
			} catch (IOException e) {
				request.getResult().addError("Could not add elevated executable: pulse-one-64-elevated.exe", e);
			}    	
		}
	}
	
 	private void copy(URL source, File target) throws IOException {
 		// The output stream is closed in the inner finally block and the input stream in the outer
 		// one, so both close even if the copy fails. An existing target file is overwritten.
 		InputStream is = new BufferedInputStream(source.openStream());
 		try {
	 		OutputStream os = new BufferedOutputStream(new FileOutputStream(target));
 			try {
 				StreamServices.copy(is, os);
 			} finally {
 				os.close();
 			}
 		} finally {
 			is.close();
 		}
 	}
 	 	
 	private URL resourceFromBundle(String relPath) {
 		// Bundle.getEntry returns null when the path is absent from the bundle.
 		return InstallerToolsActivator.getDefault().getBundle().getEntry(relPath);
 	}
}

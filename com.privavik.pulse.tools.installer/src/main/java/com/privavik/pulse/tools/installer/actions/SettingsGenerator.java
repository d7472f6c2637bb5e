/*
 * Builds an installer's settings directory from a build request. generate first clears or creates
 * the directory and derives a filtered installer instance from the definition. It then copies
 * catalog, property and image resources and writes the blueprint, catalog, content and property
 * XML. It mirrors p2 artifacts into a cache repository, an update site and a single stored ZIP
 * with a matching artifacts.xml. Finally it serializes installer.xml and registers it with the
 * server, replacing it with the server's reply. Most helpers read the settingsDir and instance
 * fields that generate assigns first, and a static extra content provider can swap in its own
 * registration request, artifacts file, properties and files.
 */
package com.privavik.pulse.tools.installer.actions;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.model.IKeyedValueProvider;
import com.privavik.pulse.installer.model.MApplicability;
import com.privavik.pulse.installer.model.MBlueprintFromCatalog;
import com.privavik.pulse.installer.model.MBlueprintFromInstaller;
import com.privavik.pulse.installer.model.MBundleArtifacts;
import com.privavik.pulse.installer.model.MBundleArtifactsInclude;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MFlag;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MImages;
import com.privavik.pulse.installer.model.MImagesEntry;
import com.privavik.pulse.installer.model.MInstallBlueprint;
import com.privavik.pulse.installer.model.MInstallDefinition;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MJreForInstaller;
import com.privavik.pulse.installer.model.MJreFromInstaller;
import com.privavik.pulse.installer.model.MJreFromInstallerUsageMode;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MLocator;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MParameters;
import com.privavik.pulse.installer.model.MPlatforms;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MRunInherited;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.model.MStepInherited;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.builder.AbstractInstallerBuilder;
import com.privavik.pulse.tools.installer.builder.AbstractResolutionService;
import com.privavik.pulse.tools.installer.internal.InstallerToolsActivator;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse.tools.installer.model.NativeBuildRequest;
import com.privavik.pulse.tools.installer.model.PackagedBinaryOS;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSerializer;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.properties.BinaryCache;
import com.privavik.pulse2.client.properties.BinaryProperty;
import com.privavik.pulse2.client.properties.CachedProperties;
import com.privavik.pulse2.client.properties.Property;
import com.privavik.pulse2.client.properties.PropertyCache;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.bundlercp.BundleRCPTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.processors.md5.MD5Verifier;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.RawMirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactDescriptor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.extensionlocation.ExtensionLocationArtifactRepositoryFactory;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStep;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStepHandler;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.IHttpConnectionRequest;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallBinaryResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every generate call overwrites settingsDir, definition and instance, so these fields describe
 * the most recent call and the helpers that read them must run inside it.
 */
public class SettingsGenerator {

	/**
	 * Property key that processKey clears on rewritten descriptors before they are mirrored, so
	 * the copies in the target repository lose whatever folder marking the source descriptor
	 * carried.
	 */
	public static final String ARTIFACT_FOLDER = "artifact.folder";
	/**
	 * Assigned at the start of generate; getCommonDestFile, writeContentXml, writeArtifacts,
	 * copyImages and the other file writers resolve their outputs against it, so they depend on
	 * generate having set it.
	 */
	private File settingsDir;
	/**
	 * Built by createInstallerInstance inside generate; copyImages later rewrites image sources
	 * inside it, and writePropertyXML reads its profile, so both must run after it is assigned.
	 */
	public MInstallerInstance instance;
	public MInstallerDefinition definition;
	/**
	 * Static, so one provider set through setExtraContentProvider applies to every generator in
	 * the process; null keeps the standard behaviour in every branch that checks it.
	 */
	private static ISettingsContentProvider extraContentProvider = null;

	/**
	 * Generate the contents to be deposited into the settings directory.
	 * 
	 * @throws Exception
	 */
	public void generate(BuildRequest request, File installerFile,
			File settingsDir, File artifactsFile,
			IMetadataRepository metadataRepository,
			IArtifactRepository artifactRepository,
			Collection<IInstallableUnit> installableUnits,
			Map<String, IInstallableUnit[]> unitsByPlugin, URI[] repositoryURIs,
			IClientBlueprintMeta meta,
			SortedSet<ClientCatalogSoftware> catalogSoftware,
			Set<String> usedConfigurationKeys, Set<String> propertyKeys,
			Set<String> sequenceIds,
			File integrityDigestFile,
			String targetOS, IProgressMonitor monitor) throws Exception {
		// Work is 113 ticks plus 100 or 350 more when units are present: a full build with an
		// artifacts file gets 113 + 350 = 463, while an incremental build or one without an
		// artifacts file gets 113 + 100 = 213.
		SubMonitor progress = SubMonitor.convert(monitor, 113
				+ ((installableUnits != null) ? (artifactsFile == null
						|| request.isIncremental() ? 100 : 350) : 0));
		// Stored before anything else because the catalog, property, blueprint and content writers
		// called below all resolve paths against this field.
		this.settingsDir = settingsDir;
		// prepare the settings directory
		if (request.isIncremental() && settingsDir.exists()) {
			// clean up for a simple incremental build
			for (File f : settingsDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// An incremental build keeps artifacts.xml from the previous full build,
					// because the main writeArtifacts branch below runs only when the build is not
					// incremental.
					return !name.equals("artifacts.xml");
				}
			})) {
				AbstractInstallerBuilder.delete(f);
			}
		}
		// mkdir creates just the last path element, so the parent of the settings directory must
		// already exist.
		settingsDir.mkdir();
		// build the runtime objects we need to drive the process
		definition = request.getDefinitionWithDefaults();
		// The instance is built here, before images and installer.xml are handled, and
		// usedConfigurationKeys and sequenceIds prune its configuration and sequences; a null set
		// keeps everything.
		instance = createInstallerInstance(definition, usedConfigurationKeys,
				sequenceIds, request, targetOS);
		// A missing inclusion section counts as neither catalog nor properties being included.
		boolean includeCatalog = request.getTarget().getInstallerBuild()
				.getInclusion() != null
				&& request.getTarget().getInstallerBuild().getInclusion()
						.hasCatalog();
		boolean includeProperties = request.getTarget().getInstallerBuild()
				.getInclusion() != null
				&& request.getTarget().getInstallerBuild().getInclusion()
						.hasProperties();
		if (includeCatalog) {
			ClientCatalogServices.getCatalog(meta.getRealmID());
			// Copies the realm's catalog folder from the local common base directory into the
			// settings Common folder; copyFolder throws if the source folder does not exist.
			copyCatalog(meta.getRealmID());
		}
		if (includeProperties) {
			// copyProperties casts meta to ClientBlueprintSnapshot and reads its primary ID, so
			// this branch needs a snapshot meta.
			copyProperties(meta);
		}
		long startTimestamp = System.currentTimeMillis();
		// write out the blueprint (even if we don't know whether we're using
		// this blueprint or not)
		if (meta != null) {
			// The blueprint snapshot is written whenever meta is present, independent of which
			// blueprint source the profile uses.
			writeBlueprintSnapshot(meta);
		}
		// write out the catalog snapshot
		if (catalogSoftware != null) {
			writeCatalogSoftware(catalogSoftware);
		}
		// Uninstaller executables are produced for native builds with an uninstaller defined,
		// using 10 ticks of the progress budget.
		if (request instanceof NativeBuildRequest && definition.hasUninstaller())
			writeUninstallerEXEs(
					((NativeBuildRequest) request).getTargetOS(),
					progress.newChild(10));
		progress.worked(1);
		long artifactXMLStart = System.currentTimeMillis();
		if (request.isTimingStatistics()) {
			request.getResult().addTiming(
					artifactXMLStart - startTimestamp,
					"write core metadata");
		}
		// The extra content provider can opt out of bundling the standard unit artifacts by
		// returning false from includeStandardIUArtifacts.
		boolean doArtifacts = artifactsFile != null
				&& installableUnits != null
				&& (extraContentProvider == null || extraContentProvider
						.includeStandardIUArtifacts());
		// True when both repositories exist and the blueprint is taken from the installer itself,
		// which is when artifacts must also go into the update site.
		boolean installerHasBlueprintArtifacts = metadataRepository != null
				&& artifactRepository != null
				&& definition.getInstallDefinition().getProfile()
						.getBlueprint().hasBlueprintFromInstaller();
		Collection<IInstallableUnit> allUnits = null;
		// Incremental builds skip all artifact transfer and just rewrite metadata; this branch
		// builds the union of the main units and every plugin's units.
		if ((doArtifacts || installerHasBlueprintArtifacts)
				&& !request.isIncremental()) {
			allUnits = new TreeSet<IInstallableUnit>();
			allUnits.addAll(installableUnits);
			if (unitsByPlugin != null)
				for (IInstallableUnit[] units : unitsByPlugin.values())
					allUnits.addAll(Arrays.asList(units));
			// need to transfer artifacts into the cache
			mapArtifactsToCacheRepository(allUnits, repositoryURIs, request
					.getCacheRepository(), request, progress.newChild(50));
			// After everything is mirrored into the cache, later copies read only from the cache
			// directory instead of the original repository list.
			repositoryURIs = new URI[] { request.getCacheDirectory().toURI() };
			startTimestamp = System.currentTimeMillis();
			if (request.isTimingStatistics()) {
				request.getResult().addTiming(
						startTimestamp - artifactXMLStart,
						"copy artifacts to the cache");
			}
		} else
			startTimestamp = System.currentTimeMillis();
		// Set when units are published into the metadata and artifact repositories, which later
		// redirects the repository URIs to that update site.
		boolean updateSite = false;
		if (installableUnits != null) {
			if (metadataRepository != null
					&& artifactRepository != null
					&& definition.getInstallDefinition().getProfile()
							.getBlueprint().hasBlueprintFromInstaller()) {
				// Units are added to the metadata repository even in incremental builds; only the
				// artifact copy is skipped then.
				metadataRepository.addInstallableUnits(installableUnits);
				if (!request.isIncremental()) {
					copyArtifactsAsNeeded(installableUnits, repositoryURIs,
							artifactRepository, request, progress.newChild(50));
					long endTime = System.currentTimeMillis();
					if (request.isTimingStatistics()) {
						request.getResult().addTiming(
								endTime - startTimestamp,
								"transfer artifacts into the update site");
					}
					startTimestamp = endTime;
				}
				updateSite = true;
			}
			// content.xml is written for the main units whether or not an update site was
			// produced.
			writeContentXml("content.xml", installableUnits);
		}
		// Plugin units are published only when an Eclipse plugin install definition exists and
		// both repositories are available.
		if (unitsByPlugin != null) {
			if (metadataRepository != null
					&& artifactRepository != null
					&& definition.getInstallDefinition().getEclipsePlugin() != null) {
				for (IInstallableUnit[] units : unitsByPlugin.values()) {
					metadataRepository.addInstallableUnits(Arrays.asList(units));
					if (!request.isIncremental()) {
						copyArtifactsAsNeeded(Arrays.asList(units),
								repositoryURIs, artifactRepository, request,
								progress.newChild(50));
						long endTime = System.currentTimeMillis();
						if (request.isTimingStatistics()) {
							request.getResult().addTiming(
									endTime - startTimestamp,
									"transfer artifacts into the update site");
						}
						startTimestamp = endTime;
					}
				}
				updateSite = true;
			}
			// Each plugin gets its own metadata file named from its map key, for example key
			// "core" gives plugin-core.xml.
			for (Map.Entry<String, IInstallableUnit[]> entry : unitsByPlugin
					.entrySet()) {
				writeContentXml("plugin-" + entry.getKey() + ".xml", Arrays
						.asList(entry.getValue()));
			}
		}
		// Both branches that set updateSite first checked metadataRepository is non-null, so its
		// location can be used here.
		if (updateSite) {
			// when an update site has been created, set the repository URI to
			// the root of the update site
			repositoryURIs = new URI[] { metadataRepository.getLocation() };
		}
		if (doArtifacts && !request.isIncremental()
				&& request instanceof NativeBuildRequest) {
			// Resets the remaining work to 252 and hands 250 of it to writeArtifacts, leaving 2
			// for the two worked(1) calls that follow.
			progress.setWorkRemaining(25 + 227);
			writeArtifacts(artifactsFile, allUnits, repositoryURIs,
					(NativeBuildRequest) request, artifactRepository,
					progress.newChild(250));
			long endTime = System.currentTimeMillis();
			if (request.isTimingStatistics()) {
				request.getResult().addTiming(endTime - startTimestamp,
						"package artifacts for the installer");
			}
			startTimestamp = endTime;
		} else if (artifactsFile != null && extraContentProvider != null) {
			File externalArtifacts = extraContentProvider
					.getExternalArtifactsBin();
			if (externalArtifacts != null) {
				// The prebuilt file is copied as is, so its parent folder is created first.
				artifactsFile.getParentFile().mkdirs();
				copyFile(externalArtifacts, artifactsFile);
			} else {
				Collection<IInstallableUnit> startupUnits = extraContentProvider
						.getBundleIUs(targetOS);
				URI[] startupURIs = extraContentProvider
						.getBundleURIs(targetOS);
				// Both the provider's units and URIs must be non-null; otherwise no artifacts file
				// is written in this branch.
				if (startupUnits != null && startupURIs != null) {
					progress.setWorkRemaining(25 + 227);
					writeArtifacts(artifactsFile, startupUnits, startupURIs,
							(NativeBuildRequest) request, artifactRepository,
							progress.newChild(250));
					long endTime = System.currentTimeMillis();
					if (request.isTimingStatistics()) {
						request.getResult().addTiming(endTime - startTimestamp,
								"package artifacts for the installer");
					}
					startTimestamp = endTime;
				}
			}
		}
		// Records the MD5 of the artifacts file in the integrity digest file; nothing happens when
		// artifactsFile is null or was not written.
		updateDigestFor(artifactsFile,
				"pulse.integrity.digest.artifacts",
				integrityDigestFile);
		// Images must be copied before installer.xml is serialized, because copyImages rewrites
		// each image source in the instance to its hashed file name.
		copyImages(installerFile, request.getResult());
		long endTime = System.currentTimeMillis();
		if (request.isTimingStatistics()) {
			request.getResult().addTiming(endTime - startTimestamp,
					"copy images used by the installer");
		}
		startTimestamp = endTime;
		// Copies the bundled JRE next to the build output when the request asks for it.
		if (request.shouldCopyJRE()) {
			copyBundledJre(request.getBundledJre());
		}
		progress.worked(1);
		endTime = System.currentTimeMillis();
		if (request.isTimingStatistics()) {
			request.getResult().addTiming(endTime - startTimestamp,
					"copy bundled JRE");
		}
		startTimestamp = endTime;
		// write out the installer XML (FULL snapshot)
		writeInstallerXml(settingsDir, instance, request, meta);
		endTime = System.currentTimeMillis();
		if (request.isTimingStatistics()) {
			request.getResult().addTiming(endTime - startTimestamp,
					"serialize installer xml");
		}
		startTimestamp = endTime;
		// and register it with the server
		registerInstaller(request, meta, settingsDir);
		endTime = System.currentTimeMillis();
		if (request.isTimingStatistics()) {
			request.getResult().addTiming(endTime - startTimestamp,
					"registering installer");
		}
		// On any accumulated error the properties file, provider content and final progress ticks
		// are skipped.
		if (request.getResult().hasErrors())
			return;

		// write out properties
		writePropertyXML(settingsDir, propertyKeys, meta);

		// add custom content from the extra content provider
		if (extraContentProvider != null) {
			// Provider content is added last so it can place or replace files in the finished
			// settings directory.
			extraContentProvider.contributeContent(settingsDir);
		}
		progress.worked(1);
		progress.done();
	}

	/**
	 * Uploads installer.xml, then splits the reply into a public key and the registered installer
	 * XML that replaces the local file.
	 */
	private void registerInstaller(BuildRequest request,
			IClientBlueprintMeta meta, File settingsDir) {
		File installerFile = new File(settingsDir, "installer.xml");
		// prepare register
		String primaryID = null;
		if (meta != null) {
			primaryID = meta.getPrimaryID();
			// A present meta needs a primary ID starting with "rb-"; without meta, primaryID stays
			// null and registration still proceeds.
			if (primaryID == null || !primaryID.startsWith("rb-")) {
				request
						.getResult()
						.addError(
								"Profile snapshot must have an rb- primary ID, but the primary ID is: "
										+ primaryID);
				return;
			}
		}
		IMaynstallRequest actionRequest = prepareRegisterInstallerRequest(
				request, installerFile, primaryID);
		// try up to three times to retrieve the response
		MaynstallBinaryResponse response = null;
		// Up to three attempts are made; the first two failures are ignored, and only the third
		// records an error and deletes installer.xml.
		for (int i = 0; i < 3; i++) {
			try {
				response = MaynstallActionServices.getInstance()
						.getMaynstallClient().execute(actionRequest);
				break;
			} catch (Exception e) {
				if (i == 2) {
					handleRegistrationError(request, e, installerFile);
					return;
				}
			}
		}
		// The reply stream is consumed in order: writePublicKey reads a length-prefixed key from
		// the front, then writeRegisteredInstallerXml copies whatever remains.
		BufferedInputStream bin = new BufferedInputStream(response
				.getInputStream());
		// The installer XML is written only when the key was stored without an I/O error.
		if (writePublicKey(request, installerFile, bin))
			writeRegisteredInstallerXml(request, installerFile, bin);
	}

	/**
	 * Builds the request that registers the installer, preferring one from
	 * the extra content provider.
	 */
	protected IMaynstallRequest prepareRegisterInstallerRequest(
			BuildRequest request, File installerFile, String primaryID) {
		IMaynstallRequest actionRequest = null;
		if (extraContentProvider != null)
			actionRequest = extraContentProvider
					.prepareRegisterInstallerRequest(request, installerFile,
							primaryID);
		// Fallback request: the upload carries a guid header when the blueprint comes from the
		// installer, otherwise a blueprintid header with the "rb-" prefix removed, so "rb-42"
		// becomes "42".
		if (actionRequest == null) {
			InstallDefinitionUploadRequest installDefinitionUpload = new InstallDefinitionUploadRequest(
					installerFile);
			MInstallDefinition def = request.getDefinitionWithDefaults()
					.getInstallDefinition();
			if (def != null && def.getProfile() != null) {
				MInstallBlueprint profile = def.getProfile().getBlueprint();
				if (profile.getBlueprintFromInstaller() != null)
					installDefinitionUpload.setGuid(profile
							.getBlueprintFromInstaller().getGuid());
				else
					installDefinitionUpload.setBlueprintID(primaryID
							.substring(3));
			}
			actionRequest = installDefinitionUpload;
		}
		return actionRequest;
	}

	/**
	 * Reads the key block at the head of the registration reply and stores it gzip-compressed
	 * under a fixed file name in the images folder; returns false after recording an error on I/O
	 * failure.
	 */
	private boolean writePublicKey(BuildRequest request, File installerFile,
			InputStream bin) {
		File keyFile = new File(settingsDir,
				"images/8E15E47429509D8FD645B96F8A78392E");
		if (!keyFile.getParentFile().exists()) {
			keyFile.getParentFile().mkdirs();
		}
		try {
			GZIPOutputStream bout = new GZIPOutputStream(new FileOutputStream(
					keyFile));
			// The key length is a two-byte big-endian value: bytes 0x01 then 0x00 give 256.
			int keyLength = (bin.read() << 8) | bin.read();
			byte[] keyBytes = new byte[keyLength];
			int count = 0;
			// Reads until keyLength bytes have arrived or the stream ends, and writes just the
			// count actually read.
			for (int read; count < keyLength
					&& (read = bin.read(keyBytes, count, keyLength - count)) >= 0;)
				count += read;
			bout.write(keyBytes, 0, count);
			bout.finish();
			bout.close();
			return true;
		} catch (IOException e) {
			handleRegistrationError(request, e, installerFile);
			return false;
		}
	}

	/**
	 * Overwrites installer.xml with the rest of the registration reply and closes the reply stream
	 * in every case.
	 */
	private void writeRegisteredInstallerXml(BuildRequest request,
			File installerFile, InputStream bin) {
		try {
			BufferedOutputStream download = new BufferedOutputStream(
					new FileOutputStream(installerFile));
			StreamServices.copy(bin, download);
			download.close();
		} catch (IOException e) {
			// we have a problem
			handleRegistrationError(request, e, installerFile);
			return;
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Records the failure on the build result and removes installer.xml so no unregistered
	 * installer file is left behind.
	 */
	private void handleRegistrationError(BuildRequest request, Throwable e,
			File installerFile) {
		request.getResult().addError("Unable to register installer",
				e);
		// remove the local installer file
		installerFile.delete();
	}

	/**
	 * Computes the file's MD5 in 1 MiB chunks as hex, then reloads the properties file, sets the
	 * key to that digest and stores it back; the digest file must already exist, since it is read
	 * before being written.
	 */
	public static void updateDigestFor(File artifactsFile, String key,
			File integrityDigestFile) throws IOException,
			NoSuchAlgorithmException {
		if (artifactsFile != null && artifactsFile.exists()) {
			InputStream in = new FileInputStream(artifactsFile);
			String md5;
			try {
				byte[] buf = new byte[1024 * 1024];
				MessageDigest digest = MessageDigest.getInstance("MD5");
				int read;
				while ((read = in.read(buf)) >= 0) {
					digest.update(buf, 0, read);
				}
				md5 = BinarySignatureService.convertToHex(digest.digest());
			} finally {
				in.close();
			}
			// update
			SortedProperties props = new SortedProperties();
			InputStream propsIn = new BufferedInputStream(new FileInputStream(
					integrityDigestFile));
			try {
				props.load(propsIn);
			} finally {
				propsIn.close();
			}
			props.setProperty(key, md5);
			OutputStream propsOut = new BufferedOutputStream(
					new FileOutputStream(integrityDigestFile));
			try {
				props.store(propsOut, null);
			} finally {
				propsOut.close();
			}
		}
	}

	/**
	 * Mirrors the realm's catalog folder, at the same relative path, from the local common base
	 * directory into the settings Common folder, recursing into subfolders.
	 */
	private void copyCatalog(final int realmID) throws Exception {
		File commonDirectory = getCommonDestFile();
		String subPath = "/configuration/com.privavik.pulse2.client.common.provisioning/catalog/"
				+ realmID;
		File dest = new File(commonDirectory.getAbsolutePath() + subPath);
		File source = new File(PulseClientPaths.getInstance()
				.getCommonBaseDirectory().getAbsolutePath()
				+ subPath);
		copyFolder(source, dest, true);
	}

	/**
	 * Loads the blueprint and system override property scopes, copies their XML files and then the
	 * binary files their binary properties point to; throws if either scope cannot be loaded.
	 */
	private void copyProperties(IClientBlueprintMeta meta) throws Exception {
		// make sure we've loaded properties within product installation
		ClientBlueprintSnapshot cb = (ClientBlueprintSnapshot) meta;
		PropertyScope scope = new ClientBlueprint(cb).getPropertyScope();
		if (!PropertyServices.loadPropertiesForScope(scope)) {
			throw new Exception("Could not load properties for " + scope);
		}
		SystemOverrideScope override = new SystemOverrideScope();
		if (!PropertyServices.loadPropertiesForScope(override)) {
			throw new Exception("Could not load properties for " + override);
		}

		// wait for the binary cache to be initialized
		BinaryCache.waitForInitialization();

		// get the properties values for the scope
		Map<String, Property<?>> props = PropertyServices
				.getProperties(scope);

		Map<String, Property<?>> override_props = PropertyServices
				.getProperties(new SystemOverrideScope());

		// copy the system_override.xml to the installer
		File commonPathSource = PulseClientPaths.getInstance()
				.getCommonBaseDirectory();
		String overrideFile = "system_override.xml";
		String id = meta.getPrimaryID();
		// Derived from the primary ID from its first dash onward: "rb-42" gives
		// "blueprint-42.xml".
		String blueprintXML = "blueprint"
				+ id.substring(id.indexOf("-"), id.length()) + ".xml";
		File propertiesSource = new File(commonPathSource, "properties");
		File propertiesDestination = new File(getCommonDestFile(), "properties");
		propertiesDestination.mkdirs();

		copyFile(new File(propertiesSource, overrideFile), new File(
				propertiesDestination, overrideFile));

		copyFile(new File(propertiesSource, blueprintXML), new File(
				propertiesDestination, blueprintXML));

		File destinationBinary = new File(propertiesDestination, "binary");
		// Both copies flatten into this binary folder, so an override and a blueprint binary with
		// the same file name end up as one file, the blueprint copy written last.
		destinationBinary.mkdirs();

		// copy the binary content for system_overrides
		copyBinaryPropertyContent(override_props, propertiesSource,
				destinationBinary);

		// copy the binary content for blueprint specific
		copyBinaryPropertyContent(props, propertiesSource, destinationBinary);
	}

	/**
	 * Copies the file behind each binary property; other property kinds are skipped.
	 */
	private void copyBinaryPropertyContent(Map<String, Property<?>> props,
			File propertiesSource, File destinationBinary) throws Exception {
		Set<String> keySet = props.keySet();
		for (String key : keySet) {
			Object property = props.get(key);
			if (!(property instanceof BinaryProperty)) {
				continue;
			}
			BinaryProperty bp = (BinaryProperty) property;
			// The property value is a path relative to the source binary folder; the destination
			// keeps just its last name element.
			File source = new File(propertiesSource.getAbsoluteFile()
					+ "/binary/" + bp.getValue());
			File destFile = new File(destinationBinary, source.getName());
			copyFile(source, destFile);
		}
	}

	/**
	 * Copies in 8 KiB blocks and replaces any existing destination content.
	 */
	private final void copyFile(final File source, final File dest)
			throws Exception {
		final FileInputStream fis = new FileInputStream(source);
		final FileOutputStream fos = new FileOutputStream(dest);
		final byte[] buffer = new byte[8192];
		int count = 0;
		while ((count = fis.read(buffer)) != -1) {
			fos.write(buffer, 0, count);
		}
		fos.close();
		fis.close();
	}

	/**
	 * Creates the destination if needed, throws when the source folder is missing, and copies
	 * files; subfolders are copied recursively only when nested is true.
	 */
	private final void copyFolder(final File source, File dest,
			final boolean nested) throws Exception {
		// lets make sure the destination exists
		if (!dest.exists()) {
			if (!dest.mkdirs())
				throw new Exception(MessageFormat.format(
						"Unable to create destination directory {0}", dest
								.getAbsolutePath()));
		}
		// check to make sure the source exists
		if (!source.exists()) {
			// lets give an exception
			throw new Exception(MessageFormat.format(
					"Source folder does not exist:{0}", source
							.getAbsolutePath()));
		}
		// for each file in the source lets decide if we should copy or also
		// travers the folder
		for (final File f : source.listFiles()) {
			if (f.isDirectory() && nested) {
				final File newDest = new File(dest, f.getName());
				copyFolder(f, newDest, nested);

			} else if (f.isFile()) {
				final File newDest = new File(dest, f.getName());
				newDest.createNewFile();
				copyFile(f, newDest);
			}
		}
	}

	/**
	 * Returns null before generate has assigned settingsDir; otherwise creates the Common folder
	 * on demand.
	 */
	private File getCommonDestFile() {
		if (settingsDir == null) {
			return null;
		}
		final File f = new File(settingsDir, "Common");
		if (!f.exists())
			f.mkdirs();
		return f;
	}

	/**
	 * Collects the requested properties from the realm blueprint scope or the system override
	 * scope and writes them as UTF-8 properties.xml.
	 */
	private void writePropertyXML(File settingsDir, Set<String> propertyKeys,
			IClientBlueprintMeta meta) throws Exception {
		String realmID = null;
		// The realm ID is the primary ID after "rb-": "rb-42" gives "42".
		if (meta != null && meta.getPrimaryID().startsWith("rb-")) {
			realmID = meta.getPrimaryID().substring(3,
					meta.getPrimaryID().length());
		}
		// the default scope
		PropertyScope scope = new SystemOverrideScope();
		// The realm scope is used only when the profile's blueprint comes from the catalog;
		// otherwise the system override scope is the default.
		if (realmID != null
				&& instance.getProfile().getBlueprint()
						.hasBlueprintFromCatalog())
			scope = new RealmBlueprintScope(Integer.valueOf(realmID));
		Map<String, Property<?>> applicableProperties = new TreeMap<String, Property<?>>();
		Set<String> keys = PropertyServices.getPropertyNames(scope);
		for (String key : propertyKeys) {
			// A key ending in ".*" is a prefix wildcard: "net.proxy.*" becomes "net.proxy." and
			// selects every property name in the scope starting with it.
			if (!key.endsWith(".*")) {
				Property<?> p = PropertyServices.getProperty(key, scope);
				if (p != null)
					applicableProperties.put(key, p);
			} else {
				String subKey = key.substring(0, key.length() - 1);
				for (String prop : keys) {
					if (prop.startsWith(subKey)) {
						Property<?> p = PropertyServices.getProperty(prop,
								scope);
						if (p != null)
							applicableProperties.put(prop, p);
					}
				}
			}
		}
		// The provider can add or replace entries in the sorted map before it is written.
		if (extraContentProvider != null) {
			extraContentProvider.contributeProperties(applicableProperties);
		}
		// The TreeMap gives properties.xml a stable, name-sorted order.
		CachedProperties cached = new CachedProperties(applicableProperties);
		File fileProperties = new File(settingsDir, "properties.xml");
		java.io.Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(fileProperties), "UTF-8"));
		try {
			PropertyCache.getDefault().writeDirect(writer, cached);
		} finally {
			writer.close();
		}
	}

	/**
	 * Collects the artifact keys of the units, drops keys the cache repository already holds, and
	 * copies the rest into the cache.
	 */
	private void mapArtifactsToCacheRepository(
			Collection<IInstallableUnit> queriedInstallableUnits,
			URI[] repositoryURIs, SimpleArtifactRepository cacheRepository,
			BuildRequest request, SubMonitor progress)
			throws ProvisionException {
		// collect up the artifact keys that need to be bundled
		Set<IArtifactKey> keys = new HashSet<IArtifactKey>();
		// Units whose ID starts with "pulse.onemeta." contribute no artifacts here, the same
		// exclusion the other collectors apply.
		for (IInstallableUnit o : queriedInstallableUnits) {
			// omit the pulse.onemeta.* feature artifacts
			if (o.getId().startsWith("pulse.onemeta."))
				continue;
			Collection<IArtifactKey> artifacts = o.getArtifacts();
			if (artifacts != null) {
				keys.addAll(artifacts);
			}
		}
		// prune already mapped artifact keys
		keys.removeAll(getArtifactKeys(cacheRepository));
		// transfer the artifacts to the cache
		copyArtifactsToRepository(repositoryURIs, keys, cacheRepository,
				request, progress);
	}

	/**
	 * Bundles the uninstaller product for the target OS into the uninstaller folder, then removes
	 * the content.xml the bundler left there.
	 */
	private void writeUninstallerEXEs(PackagedBinaryOS targetOS,
			IProgressMonitor monitor) throws Exception {
		File uninstallerDir = new File(settingsDir, "uninstaller");
		final List<URI> installers = new ArrayList<URI>(1);
		// The list holds the single installers source repository URI that the bundler resolves
		// against.
		installers.add(AbstractResolutionService.getInstallersSrcURI());
		// resolve file paths against the entries of this bundle
		BundleRCPTools tools = new BundleRCPTools() {
			@Override
			protected File getPathToFile(String filePath) {
				// File paths resolve through this bundle's entries; on any failure the base
				// implementation's lookup is used instead.
				try {
					URL result = FileLocator.toFileURL(InstallerToolsActivator
							.getDefault().getBundle().getEntry(filePath));
					return new File(result.getFile());
				} catch (Exception e) {
					// shouldn't happen
				}
				return super.getPathToFile(filePath);
			}
		};
		// create a temporary project or given the one we are running with, use
		// it
		URL prod = InstallerToolsActivator.getDefault().getBundle().getEntry(
				"resources/uninstaller.product");
		// FileLocator.toFileURL extracts the entry to a file when needed, so the product and icon
		// become plain files.
		prod = FileLocator.toFileURL(prod);
		File srcProduct = new File(prod.getFile());
		URL iconSrc = InstallerToolsActivator.getDefault().getBundle()
				.getEntry("resources/uninstaller.ico");
		iconSrc = FileLocator.toFileURL(iconSrc);
		File srcIcon = new File(iconSrc.getFile());
		// The bundler needs the product and its icon in one folder; colocate copies them to a
		// temporary folder when they are apart.
		File product = colocate(srcProduct, srcIcon);
		File projectInfo = new File(product.getParentFile(), ".project");
		// A .project file is created next to the product when missing and deleted in the finally
		// block below, leaving an existing one untouched.
		boolean exists = projectInfo.exists();
		if (!exists) {
			projectInfo.createNewFile();
		}
		tools.setFlattenMac(true);
		// For Windows targets the launchers for 32-bit and 64-bit are taken from bundled
		// executables.
		if (PackagedBinaryOS.WINDOWS == targetOS) {
			tools.addAlternateEXE(
					"win32",
					"x86",
					"win32",
					URIUtil
							.toURI(InstallerToolsActivator
									.getDefault()
									.getBundle()
									.getEntry("resources/windows/pulse-one-32.exe")));
			tools.addAlternateEXE(
					"win32",
					"x86_64",
					"win32",
					URIUtil
							.toURI(InstallerToolsActivator.getDefault().getBundle()
									.getEntry("resources/windows/pulse-one-64.exe")));
		}
		// Each entry is window system, OS, architecture and a per-platform label; an unrecognized
		// OS leaves the list empty.
		List<String[]> targetOSList = new ArrayList<String[]>();
		switch (targetOS) {
		case LINUX:
			targetOSList.add(new String[] { "gtk", "linux", "x86",
					"linux-gtk-x86" });
			targetOSList.add(new String[] { "gtk", "linux", "x86_64",
					"linux-gtk-x86_64" });
			break;
		case MAC:
			targetOSList.add(new String[] { "cocoa", "macosx", "x86_64",
					"macosx" });
			break;
		case WINDOWS:
			targetOSList.add(new String[] { "win32", "win32", "x86", "win32" });
			targetOSList.add(new String[] { "win32", "win32", "x86_64",
					"win64" });
			break;
		default:
			// unrecognized
		}
		tools
				.setTargetOSsToBundle(targetOSList.toArray(new String[targetOSList
						.size()][]));
		try {
			// The uninstaller is bundled under a fixed product ID and version 1.0.0 against the
			// installers repository.
			tools.bundle(product, uninstallerDir, installers,
					"com.privavik.pulse.installer", Version
							.parseVersion("1.0.0"), monitor);
		} finally {
			if (!exists)
				projectInfo.delete();
		}
		new File(uninstallerDir, "content.xml").delete();
	}

	/**
	 * Returns the product unchanged when it already shares a folder with the icon; otherwise
	 * copies both into a new temporary folder and returns the copy, scheduling the copies and the
	 * folder for removal at exit.
	 */
	public static File colocate(File srcProduct, File srcIcon) throws Exception {
		// are they the same?
		if (srcProduct.getParentFile().equals(srcIcon.getParentFile())) {
			return srcProduct;
		}
		// create a temp directory and throw them in it
		File dir = File.createTempFile("pulse-one-", "");
		dir.delete();
		dir.mkdir();
		final File product = new File(dir, srcProduct.getName());
		final File icon = new File(dir, srcIcon.getName());
		product.deleteOnExit();
		icon.deleteOnExit();
		PlatformServices.getInstance().copyFile(srcProduct, product,
				new NullProgressMonitor());
		PlatformServices.getInstance().copyFile(srcIcon, icon,
				new NullProgressMonitor());
		// The shutdown hook also removes the folder itself, which deleteOnExit on the two files
		// does not cover.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				product.delete();
				icon.delete();
				dir.delete();
			}
		});
		return product;
	}

	/**
	 * A file JRE is copied as jre.7z two levels above the settings directory, a folder JRE is
	 * copied recursively as jre there, and a null or missing JRE is skipped.
	 */
	private void copyBundledJre(File bundledJre) throws IOException {
		if (bundledJre != null && bundledJre.exists()
				&& !bundledJre.isDirectory()) {
			byte[] buf = new byte[32 * 1024];
			FileInputStream fis = new FileInputStream(bundledJre);
			try {
				// For settings directory /out/build/settings the archive lands at /out/jre.7z.
				File output = new File(settingsDir.getParentFile()
						.getParentFile(), "jre.7z");
				FileOutputStream fos = new FileOutputStream(output);
				try {
					for (int read; (read = fis.read(buf)) > 0;) {
						fos.write(buf, 0, read);
					}
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
		} else if (bundledJre != null && bundledJre.exists()
				&& bundledJre.isDirectory()) {
			File parent = new File(settingsDir.getParentFile().getParentFile(),
					"jre");
			// copy directory
			copyDirectory(bundledJre, parent);
		}
	}

	/**
	 * Recurses through folders and copies files in 1 KiB blocks, creating target folders as
	 * needed.
	 */
	private void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (!target.exists()) {
				target.mkdirs();
			}
			for (String file : source.list()) {
				File srcFile = new File(source, file);
				File destFile = new File(target, file);
				copyDirectory(srcFile, destFile);
			}
		} else {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			byte[] buf = new byte[1024];
			int len;
			try {
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (IOException e) {
				throw e;
			} finally {
				in.close();
				out.close();
			}
		}
	}

	/**
	 * Serializes the instance to installer.xml in the given folder, first filling in the locator;
	 * failures are recorded on the build result instead of thrown.
	 */
	public static void writeInstallerXml(File installerDir,
			MInstallerInstance instance, BuildRequest request,
			IClientBlueprintMeta meta) {
		File installerFile = new File(installerDir, "installer.xml");
		installerFile.getParentFile().mkdirs();
		// The system override scope is used unless meta has an "rb-" ID and the blueprint comes
		// from the catalog, in which case the realm scope is read.
		PropertyScope scope = new SystemOverrideScope();
		if (meta != null) {
			String realmID = null;
			if (meta.getPrimaryID() != null && meta.getPrimaryID().startsWith("rb-")) {
				realmID = meta.getPrimaryID().substring(3,
						meta.getPrimaryID().length());
			}
			// the default scope
			if (realmID != null
					&& instance.getProfile().getBlueprint()
							.hasBlueprintFromCatalog())
				scope = new RealmBlueprintScope(Integer.valueOf(realmID));
		}
		// A missing locator is created and attached so the following steps can set its value.
		MLocator locator = instance.getRuntimeSettings().getLocator();
		if (locator == null) {
			locator = new MLocator();
			instance.getRuntimeSettings().setLocator(locator);
		}
		Boolean serverRequested = locator.isServerBased();
		// The value is looked up when none is set or a server-based locator is requested, using
		// the ".pulse2.locator" default if the override property is absent, and the locator is
		// then marked server-based.
		if (locator.getValue() == null
				|| (serverRequested != null && serverRequested)) {
			String locatorValue = DelegatingPropertyService.getInstance()
					.getStringProperty(
							"com.privavik.pulse.client.locator.file.override",
							scope, ".pulse2.locator");
			instance.getRuntimeSettings().getLocator().setValue(locatorValue);
			instance.getRuntimeSettings().getLocator().setServerBased(true);
		}
		java.io.Writer w = null;
		try {
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					installerFile), "UTF-8"));
			// The validating marshaller writes the instance as UTF-8; any exception becomes an
			// error on the result.
			ValidatedModelMarshaller.getInstance().marshalInstance(instance, w);
		} catch (Exception e) {
			request
					.getResult()
					.addError(
							"Unable to serialize installer.xml",
							e);
		} finally {
			if (w != null)
				try {
					w.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Publishes the units' artifacts into the given repository, skipping keys that repository
	 * already holds.
	 */
	private void copyArtifactsAsNeeded(
			Collection<IInstallableUnit> queriedInstallableUnits,
			URI[] repositoryURIs, IArtifactRepository artifactRepository,
			BuildRequest request, SubMonitor progress)
			throws ProvisionException {
		// collect up the artifact keys that need to be bundled
		Set<IArtifactKey> keys = new HashSet<IArtifactKey>();
		for (IInstallableUnit o : queriedInstallableUnits) {
			// omit the pulse.onemeta.* feature artifacts
			if (o.getId().startsWith("pulse.onemeta."))
				continue;
			Collection<IArtifactKey> artifactKeys = o.getArtifacts();
			if (artifactKeys != null) {
				keys.addAll(artifactKeys);
			}
		}
		// prune already mapped artifact keys
		keys.removeAll(getArtifactKeys(artifactRepository));
		// transfer the artifacts
		copyArtifactsToRepository(repositoryURIs, keys, artifactRepository,
				request, progress);
	}

	/**
	 * Finds descriptors for the wanted keys across the source repositories, keeps the preferred
	 * one per key, reports keys not found anywhere, and raw-copies the chosen artifacts repository
	 * by repository into the target.
	 */
	public void copyArtifactsToRepository(URI[] repositoryURIs,
			Set<IArtifactKey> keys, IArtifactRepository artifactRepository,
			BuildRequest request, SubMonitor progress)
			throws ProvisionException {
		// get a stable ordered collection
		SortedMap<IArtifactKey, PulseRawMirrorRequest> consolidatedKeys = new TreeMap<IArtifactKey, PulseRawMirrorRequest>(
				new ArtifactKeySorter());
		Set<IArtifactRepository> repos = new HashSet<IArtifactRepository>();
		MultiStatus retrievalStatus = new MultiStatus(
				"com.privavik.pulse.tools.installer", 0,
				"Unable to add certain artifacts to [artifacts.bin]", null);
		// load each repository as necessary
		for (URI uri : repositoryURIs) {
			try {
				IArtifactRepository repo = loadRepository(uri, request
						.getResult());
				if (repo != null) {
					repos.add(repo);
					// collect the matched artifact keys
					if (repo instanceof SimpleArtifactRepository) {
						for (IArtifactDescriptor descriptor : ((SimpleArtifactRepository) repo)
								.getDescriptors()) {
							if (keys.contains(descriptor.getArtifactKey()))
								processKey(repo, descriptor, consolidatedKeys,
										artifactRepository);
						}
					} else {
						for (IArtifactKey key : getArtifactKeys(repo)) {
							if (keys.contains(key)) {
								for (IArtifactDescriptor descriptor : repo
										.getArtifactDescriptors(key)) {
									processKey(repo, descriptor,
											consolidatedKeys,
											artifactRepository);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				request.getResult().addWarning(
						"Unable to load repository at: " + uri);
			}
		}
		// purge all the keys we found
		for (PulseRawMirrorRequest mr : consolidatedKeys.values()) {
			keys.remove(mr.getArtifactKey());
		}
		// process the keys in the queue
		progress.beginTask("Transfering artifacts", consolidatedKeys.size());
		if (!keys.isEmpty()) {
			for (IArtifactKey key : keys)
				retrievalStatus.add(new Status(IStatus.ERROR,
						"com.privavik.pulse.tools.installer", "Unable to find ["
								+ key + "]"));
		}
		// Requests are batched by source repository because each batch is fetched through that
		// repository's getArtifacts.
		for (IArtifactRepository openRepo : repos) {
			Set<PulseRawMirrorRequest> candidates = extractRawRequests(openRepo,
					consolidatedKeys);
			retrievalStatus.add(openRepo.getArtifacts(candidates
					.toArray(new IArtifactRequest[candidates.size()]), progress
					.newChild(candidates.size())));
		}
		// The combined status is added to the result only when some entry is not OK.
		if (!retrievalStatus.isOK())
			request.getResult().add(retrievalStatus);
	}

	/**
	 * Raw mirror request that records its source repository so requests can be grouped per
	 * repository and compared by descriptor size or format.
	 */
	private static class PulseRawMirrorRequest extends RawMirrorRequest {

		public PulseRawMirrorRequest(IArtifactRepository source,
				IArtifactDescriptor sourceDescriptor,
				IArtifactDescriptor targetDescriptor,
				IArtifactRepository destination) {
			super(sourceDescriptor, targetDescriptor, destination,
					(Transport) P2Provider.getAgent().getService(
							Transport.class.getName()));
			// Keeps the originating repository so extractRawRequests can match requests to it by
			// identity.
			this.source = source;
		}

		/**
		 * With both download sizes known, the smaller wins: 500 against 800 is true, while equal
		 * sizes give false and keep the existing request; otherwise a packed source format is
		 * preferred.
		 */
		public boolean isBetterThan(PulseRawMirrorRequest their) {
			String myLength = sourceDescriptor.getProperty("download.size");
			String theirLength = their.sourceDescriptor
					.getProperty("download.size");
			if (myLength != null && theirLength != null) {
				if (Integer.parseInt(myLength) < Integer.parseInt(theirLength))
					return true;
				return false;
			}
			// preference defaults to packed (when download.size not specified)
			if ("packed".equals(sourceDescriptor.getProperty("format")))
				return true;
			if ("packed".equals(their.sourceDescriptor.getProperty("format")))
				return false;
			return false;
		}

		public IArtifactRepository getSource() {
			return source;
		}

		/**
		 * Fetches raw bytes so the artifact is copied exactly as stored in the source.
		 */
		@Override
		protected IStatus getArtifact(IArtifactDescriptor descriptor,
				OutputStream out, IProgressMonitor monitor) {
			return getSourceRepository()
					.getRawArtifact(descriptor, out, monitor);
		}
	}

	/**
	 * Matches by object identity, so only requests created for this exact repository instance are
	 * returned.
	 */
	private Set<PulseRawMirrorRequest> extractRawRequests(
			IArtifactRepository openRepo,
			SortedMap<IArtifactKey, PulseRawMirrorRequest> consolidatedKeys) {
		Set<PulseRawMirrorRequest> requests = new HashSet<PulseRawMirrorRequest>();
		for (PulseRawMirrorRequest mr : consolidatedKeys.values())
			if (mr.getSource() == openRepo)
				requests.add(mr);
		return requests;
	}

	/**
	 * Queries every artifact key of the repository into a list.
	 */
	private List<IArtifactKey> getArtifactKeys(IArtifactRepository repo) {
		List<IArtifactKey> result = new ArrayList<IArtifactKey>();
		result.addAll(repo.query(ArtifactKeyQuery.ALL_KEYS,
				new NullProgressMonitor()).toSet());
		return result;
	}

	/**
	 * Builds a raw mirror request for the descriptor and records it as the key's candidate when no
	 * candidate exists yet or it beats the current one.
	 */
	private void processKey(IArtifactRepository source,
			IArtifactDescriptor descriptor,
			SortedMap<IArtifactKey, PulseRawMirrorRequest> consolidatedKeys,
			IArtifactRepository artifactRepository) {
		PulseRawMirrorRequest existing = consolidatedKeys.get(descriptor
				.getArtifactKey());
		// The copy targets the destination repository and drops the folder marking and both MD5
		// properties.
		ArtifactDescriptor rewrite = new ArtifactDescriptor(descriptor);
		rewrite.setProperty(ARTIFACT_FOLDER, null);
		rewrite.setProperty("artifact.md5", null);
		rewrite.setProperty("download.md5", null);
		rewrite.setRepository(artifactRepository);
		PulseRawMirrorRequest request = new PulseRawMirrorRequest(source,
				descriptor, rewrite, artifactRepository);
		if (existing == null || request.isBetterThan(existing)) {
			// When the artifact size is missing or "0" and the source is file based, it is filled
			// from the file length, or the disk usage for a folder artifact.
			if (isEmptyOrZero(descriptor.getProperty("artifact.size"))
					&& source instanceof IFileArtifactRepository) {
				File file = ((IFileArtifactRepository) source)
						.getArtifactFile(descriptor);
				if (file != null) {
					if (file.isDirectory()) {
						rewrite
								.setProperty(
										"artifact.size",
										String
												.valueOf(PlatformServices
														.getInstance()
														.calculateDiskUsage(
																file)));
					} else
						rewrite.setProperty("artifact.size", String.valueOf(file
								.length()));
				}
			}
			consolidatedKeys.put(descriptor.getArtifactKey(), request);
		}
	}

	/**
	 * True for null, the empty string or "0".
	 */
	private boolean isEmptyOrZero(String property) {
		return property == null || "0".equals(property) || property.length() == 0;
	}

	/**
	 * Packs the selected artifacts as stored entries into one ZIP file and writes an artifacts.xml
	 * that lists the rewritten descriptors and points at artifacts.bin.
	 */
	private void writeArtifacts(File destination,
			Collection<IInstallableUnit> units, URI[] repositoryURIs,
			NativeBuildRequest request,
			IArtifactRepository installerArtifactRepo, SubMonitor progress)
			throws IOException, URISyntaxException, ProvisionException {
		File parentDir = destination.getParentFile();
		if (!parentDir.exists())
			parentDir.mkdirs();
		Set<URI> bundleSites = new HashSet<URI>();
		Set<Pattern> bundlePatterns = new HashSet<Pattern>();
		Set<IArtifactKey> includeList = new HashSet<IArtifactKey>();
		// Patterns and update sites from the installer's bundle settings decide which artifacts
		// are packaged.
		extractSitesAndPatterns(request.getInstaller().getBundleArtifacts(),
				bundleSites, bundlePatterns);
		for (URI site : bundleSites) {
			IArtifactRepository sourceRepo = loadRepository(site, request
					.getResult());
			if (sourceRepo != null) {
				includeList.addAll(sourceRepo.query(ArtifactKeyQuery.ALL_KEYS,
						new NullProgressMonitor()).toSet());
			}
		}
		// Filtering applies only when a pattern or an included key exists; with neither, every
		// artifact of the units is packaged.
		boolean filterArtifacts = !bundlePatterns.isEmpty()
				|| !includeList.isEmpty();
		// Descriptors are ordered by their numeric packed ID, which is their order in the ZIP
		// file.
		SortedSet<IArtifactDescriptor> resultDescriptors = new TreeSet<IArtifactDescriptor>(
				new ArtifactDescriptorSorter());
		ZipOutputStream target = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(destination)));
		try {
			Set<IArtifactKey> keys = new HashSet<IArtifactKey>();
			for (IInstallableUnit o : units) {
				// omit the pulse.onemeta.* feature artifacts
				if (o.getId().startsWith("pulse.onemeta."))
					continue;
				Collection<IArtifactKey> artifacts = o.getArtifacts();
				if (artifacts != null) {
					if (filterArtifacts) {
						for (IArtifactKey k : artifacts) {
							// A key is kept when an include site holds it or when its ID fully
							// matches any pattern, so "org\\.example\\..*" matches
							// "org.example.core" but not "x.org.example.core".
							if (includeList.contains(k)) {
								keys.add(k);
							} else {
								for (Pattern pattern : bundlePatterns) {
									if (pattern.matcher(k.getId().toString())
											.matches()) {
										keys.add(k);
										break;
									}
								}
							}
						}

					} else {
						keys.addAll(artifacts);
					}
				}
			}
			// get a stable ordered collection
			SortedMap<IArtifactKey, BundleMirrorRequest> consolidatedKeys = new TreeMap<IArtifactKey, BundleMirrorRequest>(
					new ArtifactKeySorter());
			Set<IArtifactRepository> repos = new HashSet<IArtifactRepository>();
			MultiStatus retrievalStatus = new MultiStatus(
					"com.privavik.pulse.tools.installer", 0,
					"Unable to add certain artifacts to [artifacts.bin]", null);
			// load each repository as necessary
			for (URI uri : repositoryURIs) {
				try {
					IArtifactRepository repo = loadRepository(uri, request
							.getResult());
					if (repo != null) {
						repos.add(repo);
						// collect the matched artifact keys
						if (repo instanceof SimpleArtifactRepository) {
							for (IArtifactDescriptor descriptor : ((SimpleArtifactRepository) repo)
									.getDescriptors()) {
								if (keys.contains(descriptor.getArtifactKey()))
									processKey(repo, descriptor,
											consolidatedKeys, target,
											resultDescriptors);
							}
						} else {
							for (IArtifactKey key : getArtifactKeys(repo)) {
								if (keys.contains(key)) {
									for (IArtifactDescriptor descriptor : repo
											.getArtifactDescriptors(key)) {
										processKey(repo, descriptor,
												consolidatedKeys, target,
												resultDescriptors);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					request.getResult().addWarning(
							"Unable to load repository at: " + uri);
				}
			}
			// purge all the keys we found
			for (BundleMirrorRequest mr : consolidatedKeys.values()) {
				keys.remove(mr.getArtifactKey());
			}
			// process the keys in the queue
			progress.beginTask("Transfering artifacts", consolidatedKeys.size());
			if (!keys.isEmpty()) {
				for (IArtifactKey key : keys)
					retrievalStatus.add(new Status(IStatus.ERROR,
							"com.privavik.pulse.tools.installer",
							"Unable to find [" + key + "]"));
			}
			// Each request writes its own entry into the shared ZIP stream, so the batches run one
			// after another through this single stream.
			for (IArtifactRepository openRepo : repos) {
				Set<BundleMirrorRequest> candidates = extractRequests(openRepo,
						consolidatedKeys);
				retrievalStatus.add(openRepo
						.getArtifacts(
								candidates
										.toArray(new IArtifactRequest[candidates
												.size()]), progress
										.newChild(candidates.size())));
			}
			if (!retrievalStatus.isOK())
				request.getResult().add(retrievalStatus);
		} finally {
			// The ZIP file is closed even when transfers fail, so partial content is still
			// finished.
			target.close();
		}
		// write out the artifact repository (typically our own empty shell)
		File artifactXML = new File(settingsDir, "artifacts.xml");
		OutputStream xmlOutput = new BufferedOutputStream(
				new FileOutputStream(artifactXML));
		try {
			new SimpleArtifactRepositoryIO(P2Provider.getAgent())
					.write(new SimpleArtifactRepository(P2Provider.getAgent(),
							"Bundled Artifacts", URIUtil
									.fromString("file:./artifacts.bin"), null) {
						@SuppressWarnings("rawtypes")
						@Override
						public synchronized Set getDescriptors() {
							return resultDescriptors;
						}

						@Override
						public boolean isModifiable() {
							return true;
						}

						// ultimately, the repository cannot be saved
						@Override
						public void save() {
						}
					}, xmlOutput);
		} finally {
			xmlOutput.close();

		}
	}

	/**
	 * Compiles each include pattern and parses each update site URL; null lists, patterns and URLs
	 * are skipped, and a malformed pattern throws.
	 */
	private void extractSitesAndPatterns(MBundleArtifacts bundleArtifacts,
			Set<URI> bundleSites, Set<Pattern> bundlePatterns)
			throws URISyntaxException {
		if (bundleArtifacts.getIncludes() != null) {
			ArrayList<MBundleArtifactsInclude> includes = bundleArtifacts
					.getIncludes();
			for (MBundleArtifactsInclude mBundleArtifactsInclude : includes) {
				if (mBundleArtifactsInclude.getPattern() != null) {
					Pattern pattern = Pattern.compile(mBundleArtifactsInclude
							.getPattern());
					bundlePatterns.add(pattern);
				}
			}
		}
		if (bundleArtifacts.getUpdateSite() != null) {
			ArrayList<MUpdateSite> sites = bundleArtifacts.getUpdateSite();
			for (MUpdateSite mUpdateSite : sites) {
				if (mUpdateSite.getUrl() != null) {
					URI uri = URIUtil.fromString(mUpdateSite.getUrl());
					bundleSites.add(uri);
				}
			}
		}

	}

	/**
	 * Tries the repository manager first; a file URI that fails is retried as a plain folder
	 * repository, and any remaining failure becomes an error on the result with null returned.
	 */
	private IArtifactRepository loadRepository(URI source, BaseResult result)
			throws ProvisionException {
		try {
			IArtifactRepository repo = null;
			try {
				repo = P2Provider
						.service(IArtifactRepositoryManager.class)
						.loadRepository(source, new NullProgressMonitor());
			} catch (ProvisionException e) {
				// if loading as a folder fails try to load it as a plain
				// directory repo
				if (URIUtil.isFileURI(source)) {
					ExtensionLocationArtifactRepositoryFactory factory = new ExtensionLocationArtifactRepositoryFactory();
					factory.setAgent(P2Provider.getAgent());
					repo = factory.load(source, 0, new NullProgressMonitor());
				} else {
					// we failed and can't try other forms
					throw e;
				}
			}
			return repo;
		} catch (ProvisionException e) {
			result
					.add(new Status(
							IStatus.ERROR,
							"com.privavik.pulse.tools.installer",
							"Unable to load repository ["
									+ URIUtil.toUnencodedString(source) + "]",
							e));
		}
		return null;
	}

	/**
	 * Orders descriptors numerically by their packed ID, so 2 comes before 10; every compared
	 * descriptor needs a numeric ID.
	 */
	private class ArtifactDescriptorSorter implements
			Comparator<IArtifactDescriptor> {
		public int compare(IArtifactDescriptor o1, IArtifactDescriptor o2) {
			return Integer.parseInt(o1.getProperty("pulse.artifact.id"))
					- Integer.parseInt(o2.getProperty("pulse.artifact.id"));
		}
	}

	/**
	 * Keeps the first descriptor seen for a key unless a later one reports a smaller size.
	 */
	private void processKey(IArtifactRepository source,
			IArtifactDescriptor descriptor,
			SortedMap<IArtifactKey, BundleMirrorRequest> consolidatedKeys,
			ZipOutputStream target, SortedSet<IArtifactDescriptor> resultDescriptors) {
		BundleMirrorRequest existing = consolidatedKeys.get(descriptor
				.getArtifactKey());
		BundleMirrorRequest request = new BundleMirrorRequest(source,
				descriptor, resultDescriptors, target);
		if (existing == null)
			consolidatedKeys.put(descriptor.getArtifactKey(), request);
		else if (request.isBetterThan(existing))
			consolidatedKeys.put(descriptor.getArtifactKey(), request);
	}

	/**
	 * The TreeSet orders each batch by BundleMirrorRequest.compareTo.
	 */
	private Set<BundleMirrorRequest> extractRequests(
			IArtifactRepository openRepo,
			SortedMap<IArtifactKey, BundleMirrorRequest> consolidatedKeys) {
		SortedSet<BundleMirrorRequest> requests = new TreeSet<BundleMirrorRequest>();
		for (BundleMirrorRequest mr : consolidatedKeys.values())
			if (mr.getSource() == openRepo)
				requests.add(mr);
		return requests;
	}

	/**
	 * Mirror request that writes its artifact as one entry of the shared ZIP and registers a
	 * rewritten descriptor carrying the entry's numeric ID.
	 */
	private static class BundleMirrorRequest extends MirrorRequest implements
			Comparable<BundleMirrorRequest> {

		/**
		 * The source repository, result descriptor set and ZIP stream; the last two are shared by
		 * every request of one writeArtifacts call.
		 */
		private IArtifactRepository sourceRepo;
		private Set<IArtifactDescriptor> resultantDescriptors;
		private ZipOutputStream zipOutputStream;

		public BundleMirrorRequest(IArtifactRepository source,
				IArtifactDescriptor sourceDescriptor,
				Set<IArtifactDescriptor> destinationDescriptors,
				ZipOutputStream zipOutputStream) {
			// The inherited target fields stay null because output goes to the ZIP stream instead
			// of a repository.
			super(sourceDescriptor.getArtifactKey(), null, null, null,
					(Transport) P2Provider.getAgent().getService(
							Transport.class.getName()));
			this.sourceRepo = source;
			this.descriptor = sourceDescriptor;
			this.resultantDescriptors = destinationDescriptors;
			this.zipOutputStream = zipOutputStream;
		}

		public IArtifactRepository getSource() {
			return sourceRepo;
		}

		@Override
		protected IArtifactRepository getSourceRepository() {
			return sourceRepo;
		}

		/**
		 * The ID is the number of descriptors already registered, so successive performs get 0, 1,
		 * 2 and so on.
		 */
		public void perform(IArtifactRepository source, IProgressMonitor monitor) {
			int newID = resultantDescriptors.size();
			// rewrite the descriptor using the IDs (MD5 dropped)
			SimpleArtifactDescriptor rewrite = new SimpleArtifactDescriptor(
					descriptor);
			rewrite.setProperty("pulse.artifact.id", String.valueOf(newID));
			rewrite.setProperty("artifact.md5", null);
			rewrite.setProperty("download.md5", null);
			resultantDescriptors.add(rewrite);
			// now transfer the artifact into the single ZIP file
			try {
				File file = getFile(descriptor);
				if (file == null) {
					throw new FileNotFoundException("Could not find: "
							+ descriptor + " in: "
							+ getSourceRepository().getLocation());
				}
				// A folder artifact is streamed to a temporary file first, since a stored ZIP
				// entry needs its size and CRC before the entry is opened.
				if (file.isDirectory()) {
					// write the artifact into a temporary file first
					File tempMac = File.createTempFile("zipped", ".jar");
					try {
						CheckedOutputStream checked = new CheckedOutputStream(
								new BufferedOutputStream(new FileOutputStream(
										tempMac)), new CRC32());
						IStatus status;
						try {
							status = getArtifact(descriptor, checked, monitor);
						} finally {
							checked.close();
						}
						// An error or cancel status stops this artifact and is kept as the
						// request's result.
						if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
							setResult(status);
							return;
						}
						// prepare the entry
						prepareNextEntry(newID, rewrite, tempMac, checked
								.getChecksum());
						// now send it to the output
						streamCopy(tempMac, zipOutputStream);
					} finally {
						tempMac.delete();
					}
				} else {
					// For a plain file the size is the file's length and the CRC is computed by
					// reading the file before the raw bytes stream into the entry.
					prepareNextEntry(newID, rewrite, file, null);
					IStatus status = getArtifact(descriptor, zipOutputStream, monitor);
					if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
						setResult(status);
						return;
					}
				}
				// The entry must be closed before the next request can open one on the shared
				// stream.
				zipOutputStream.closeEntry();
				setResult(Status.OK_STATUS);
			} catch (Exception e) {
				setResult(new Status(IStatus.ERROR,
						"com.privavik.pulse.tools.installer",
						"Unable to receive " + rewrite + " with ID " + newID,
						e));
			}
		}

		/**
		 * Wraps the output in an MD5 verifier when checksum checking is enabled and the descriptor
		 * carries a download MD5, then fetches the raw artifact.
		 */
		protected IStatus getArtifact(IArtifactDescriptor descriptor,
				OutputStream destination, IProgressMonitor monitor) {
			ProcessingStepHandler handler = new ProcessingStepHandler();
			if (SimpleArtifactRepository.DOWNLOAD_MD5_CHECKSUM_ENABLED
					&& descriptor.getProperty("download.md5") != null) {
				String expectedMD5 = descriptor.getProperty("download.md5");
				destination = handler.link(new ProcessingStep[] { new MD5Verifier(
						expectedMD5) }, destination, monitor);
			}
			return getSourceRepository().getRawArtifact(
					descriptor, destination, monitor);
		}

		/**
		 * Appends the temporary file's bytes to the open ZIP entry in 32 KiB blocks.
		 */
		private void streamCopy(File in, OutputStream zipOutputStream)
				throws IOException {
			InputStream fin = new BufferedInputStream(new FileInputStream(in));
			try {
				byte[] buffer = new byte[32 * 1024];
				int read;
				while ((read = fin.read(buffer)) >= 0)
					zipOutputStream.write(buffer, 0, read);
			} finally {
				fin.close();
			}
		}

		/**
		 * Opens a stored entry named ID-classifier-id-version, for example
		 * "3-osgi.bundle-org.example.core-1.2.0", and records the stored length on the rewritten
		 * descriptor for artifacts.xml.
		 */
		private void prepareNextEntry(int newID,
				ArtifactDescriptor rewrittenDescriptor, File file,
				Checksum checksum) throws IOException {
			// transfer the stream
			IArtifactKey key = rewrittenDescriptor.getArtifactKey();
			ZipEntry e = new ZipEntry(newID + "-" + key.getClassifier() + "-"
					+ key.getId() + "-" + key.getVersion().toString());
			e.setMethod(ZipOutputStream.STORED);
			long length = file.length();
			e.setSize(length);
			e.setCompressedSize(length);
			rewrittenDescriptor.setProperty("pulse.storage.length", String
					.valueOf(length));
			// A checksum passed in from the temporary-file path is reused; otherwise the CRC is
			// computed from the file.
			e.setCrc((checksum == null) ? calculateCrc(file)
					: ((CRC32) checksum).getValue());
			zipOutputStream.putNextEntry(e);
		}

		/**
		 * Asks the file repository for the artifact file and, for simple repositories returning
		 * null, falls back to the descriptor's location path.
		 */
		private File getFile(IArtifactDescriptor sourceDescriptor) {
			IFileArtifactRepository repo = (IFileArtifactRepository) getSourceRepository();
			File file = repo.getArtifactFile(sourceDescriptor);
			// if this is not set, its probably because it is a former composite
			// repo
			if (file == null
					&& getSourceRepository() instanceof SimpleArtifactRepository) {
				file = new File(((SimpleArtifactRepository) repo).getLocation(
						descriptor).getPath());
			}
			return file;
		}

		/**
		 * Reads the whole file through a CRC32 stream and returns the final value.
		 */
		private long calculateCrc(File file) throws IOException {
			CheckedInputStream cis = new CheckedInputStream(
					new BufferedInputStream(new FileInputStream(file)),
					new CRC32());
			try {
				byte[] buffer = new byte[32 * 1024];
				while (cis.read(buffer) >= 0)
					;
				return ((CRC32) cis.getChecksum()).getValue();
			} finally {
				cis.close();
			}
		}

		/**
		 * A smaller length wins, and ties keep the existing request.
		 */
		public boolean isBetterThan(BundleMirrorRequest their) {
			IArtifactDescriptor myDescriptor = P2Accessor
					.MirrorRequest_getDescriptor(this);
			IArtifactDescriptor theirDescriptor = P2Accessor
					.MirrorRequest_getDescriptor(their);
			int myLength = getLength(myDescriptor);
			int theirLength = getLength(theirDescriptor);
			if (myLength < theirLength)
				return true;
			return false;
		}

		/**
		 * Prefers the download size, then the artifact size; with neither, or no descriptor, it
		 * returns Integer.MAX_VALUE so such a request loses to any measured one.
		 */
		private int getLength(IArtifactDescriptor descriptor) {
			if (descriptor == null) {
				return Integer.MAX_VALUE;
			}
			String result = descriptor.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
			if (result != null && result.length() > 0) {
				return Integer.parseInt(result);
			} else {
				result = descriptor
						.getProperty(IArtifactDescriptor.ARTIFACT_SIZE);
			}
			if (result != null && result.length() > 0) {
				return Integer.parseInt(result);
			}
			return Integer.MAX_VALUE;
		}

		/**
		 * Compares IDs case-insensitively first, then case-sensitively, then version and
		 * classifier, matching ArtifactKeySorter.
		 */
		public int compareTo(BundleMirrorRequest o) {
			if (this == o)
				return 0;
			IArtifactKey myKey = descriptor.getArtifactKey();
			IArtifactKey theirKey = o.descriptor.getArtifactKey();
			int idResult = myKey.getId().compareToIgnoreCase(theirKey.getId());
			if (idResult != 0)
				return idResult;
			idResult = myKey.getId().compareTo(theirKey.getId());
			if (idResult != 0)
				return idResult;
			int versionResult = myKey.getVersion().compareTo(
					theirKey.getVersion());
			if (versionResult != 0)
				return versionResult;
			return myKey.getClassifier().compareTo(theirKey.getClassifier());
		}
	}

	/**
	 * "abc" sorts before "ABD" case-insensitively; "ABC" and "abc" tie there and then sort "ABC"
	 * first because 'A' is lower than 'a'.
	 */
	private class ArtifactKeySorter implements Comparator<IArtifactKey> {

		public int compare(IArtifactKey o1, IArtifactKey o2) {
			int caseInsensitiveResult = o1.getId().compareToIgnoreCase(
					o2.getId());
			if (caseInsensitiveResult != 0)
				return caseInsensitiveResult;
			int caseSensitiveResult = o1.getId().compareTo(o2.getId());
			if (caseSensitiveResult != 0)
				return caseSensitiveResult;
			int versionResult = o1.getVersion().compareTo(o2.getVersion());
			if (versionResult != 0)
				return versionResult;
			return o1.getClassifier().compareTo(o2.getClassifier());
		}
	}

	/**
	 * Writes the units as a metadata repository file in the settings directory; the in-memory
	 * repository supplies only name, type, version and properties, and its save does nothing.
	 */
	private void writeContentXml(String name,
			Collection<IInstallableUnit> installableUnits) throws IOException {
		// simply write the units
		LocalMetadataRepository repo = new LocalMetadataRepository(P2Provider
				.getAgent(), settingsDir.toURI(), "Build-Time Content",
				new TreeMap<String, String>()) {
			@Override
			protected void save() {
			}
		};
		File contentXml = new File(settingsDir, name);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(
				contentXml));
		try {
			new SettingsMetadataRepositoryIO(P2Provider.getAgent()).write(
					installableUnits.toArray(new IInstallableUnit[installableUnits
							.size()]), repo, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Metadata writer that emits a repository element holding only the given units, independent of
	 * the repository's own content.
	 */
	public static final class SettingsMetadataRepositoryIO extends
			MetadataRepositoryIO {

		static final String TAG_REPOSITORY = "repository"; //$NON-NLS-1$
		static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
		static final String ATTRIBUTE_TYPE = "type"; //$NON-NLS-1$
		static final String ATTRIBUTE_VERSION = "version"; //$NON-NLS-1$
		static final String ATTRIBUTE_PROVIDER = "provider"; //$NON-NLS-1$
		static final String ATTRIBUTE_DESCRIPTION = "description"; //$NON-NLS-1$

		public SettingsMetadataRepositoryIO(IProvisioningAgent agent) {
			super(agent);
		}

		public void write(IInstallableUnit[] installableUnits,
				LocalMetadataRepository repository, OutputStream output)
				throws IOException {
			new Writer2(output, LocalMetadataRepository.class).write(
					installableUnits, repository);
		}

		public class Writer2 extends Writer {
			public Writer2(OutputStream is, Class<? extends IMetadataRepository> repoType)
					throws IOException {
				super(is, repoType);
			}

			/**
			 * Writes the repository attributes and properties, then the given units, and flushes
			 * before returning.
			 */
			public void write(IInstallableUnit[] installableUnits,
					IMetadataRepository repository) {
				start(TAG_REPOSITORY);

				// write metadata out
				attribute(ATTRIBUTE_NAME, repository.getName());
				attribute(ATTRIBUTE_TYPE, repository.getType());
				attribute(ATTRIBUTE_VERSION, repository.getVersion());
				attributeOptional(ATTRIBUTE_PROVIDER, repository.getProvider());
				attributeOptional(ATTRIBUTE_DESCRIPTION, repository
						.getDescription());
				writeProperties(repository.getProperties());
				writeInstallableUnits(Arrays.asList(installableUnits)
						.iterator(), installableUnits.length);

				end(TAG_REPOSITORY);
				flush();
			}
		}
	}

	/**
	 * Serializes meta in full mode under a blueprint root and writes it as UTF-8 with four-space
	 * indentation.
	 */
	private void writeBlueprintSnapshot(IClientBlueprintMeta meta)
			throws IOException, ParserConfigurationException,
			TransformerException {
		File file = new File(settingsDir, "blueprint.xml");
		Document document = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element root = document.createElement("blueprint");
		document.appendChild(root);
		ClientBlueprintSerializer.toXML(meta,
				ClientBlueprintSerializer.SerializerMode.ALL, root);
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "4");
		DOMSource source = new DOMSource(document);
		java.io.Writer w = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), "UTF-8"));
		try {
			transformer.transform(source, new StreamResult(w));
		} finally {
			w.close();
		}
	}

	/**
	 * Writes software/response/catalog with one realmsoftware element per entry, in the sorted
	 * set's order.
	 */
	private void writeCatalogSoftware(
			SortedSet<ClientCatalogSoftware> catalogSoftware)
			throws IOException, ParserConfigurationException,
			TransformerException {
		File file = new File(settingsDir, "software.xml");
		Document document = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element root = document.createElement("software");
		document.appendChild(root);
		Element responseElement = document.createElement("response");
		root.appendChild(responseElement);
		Element catalogElement = document.createElement("catalog");
		responseElement.appendChild(catalogElement);
		for (ClientCatalogSoftware software : catalogSoftware) {
			Element realmSoftwareElement = document
					.createElement("realmsoftware");
			catalogElement.appendChild(realmSoftwareElement);
			software.toXML(realmSoftwareElement);
		}
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "4");
		DOMSource source = new DOMSource(document);
		java.io.Writer w = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), "UTF-8"));
		try {
			transformer.transform(source, new StreamResult(w));
		} finally {
			w.close();
		}
	}

	/**
	 * Upper-case hex digits used by toHexString.
	 */
	private static final String HEXES = "0123456789ABCDEF";

	/**
	 * Replaces every image source in the instance's configurations with its content-addressed path
	 * under images; sources that cannot be read keep their old value.
	 */
	private void copyImages(File installerFile, BaseResult result)
			throws FileNotFoundException, IOException {
		File imagesDir = new File(settingsDir, "images");
		imagesDir.mkdir();
		for (MConfiguration configuration : instance.getConfiguration()) {
			if (configuration.getImages() != null) {
				for (MImage image : configuration.getImages()) {
					String src = image.getSrc();
					IKeyedValueProvider provider = image.getProvider();
					String prepareImage = prepareImage(result, imagesDir, src,
							provider);
					if (prepareImage != null)
						image.setSrc(prepareImage);
				}
			}
			if (configuration.getImageSets() != null) {
				for (MImages imageSets : configuration.getImageSets()) {
					IKeyedValueProvider provider = imageSets.getProvider();
					for (MImagesEntry images : imageSets.getImages()) {
						String prepareImage = prepareImage(result, imagesDir,
								images.getSrc(), provider);
						if (prepareImage != null)
							images.setSrc(prepareImage);
					}
				}
			}
		}

	}

	/**
	 * Copies the image to a temporary file while hashing it, then stores it under its MD5 hex name
	 * and returns "images/" plus that name, or null after recording an error when the image cannot
	 * be opened.
	 */
	private String prepareImage(BaseResult result, File imagesDir, String src,
			IKeyedValueProvider provider) throws IOException {
		byte[] buf = new byte[64 * 1024];
		InputStream imageInputStream = null;
		try {
			imageInputStream = provider.getResourceInputStream(src);
		} catch (Exception e) {
			result.addError("Unable to find image " + src);
			return null;
		}
		// copy the image to a temporary file while computing its MD5 hash
		File temp = new File(imagesDir, String.valueOf(System
				.currentTimeMillis()));
		MessageDigest messageDigest;
		try {
			try {
				messageDigest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				// impossible
				e.printStackTrace();
				return null;
			}
			DigestInputStream bin = new DigestInputStream(
					new BufferedInputStream(imageInputStream), messageDigest);
			BufferedOutputStream fout = new BufferedOutputStream(
					new FileOutputStream(temp));
			try {
				for (int read; (read = bin.read(buf)) > 0;) {
					fout.write(buf, 0, read);
				}
			} finally {
				fout.close();
			}
		} finally {
			imageInputStream.close();
		}
		String hashCode = toHexString(messageDigest.digest());
		File fileForHash = new File(imagesDir, hashCode);
		// Identical images collapse to one file: when the hashed name exists, the new copy is
		// discarded.
		if (fileForHash.exists()) {
			temp.delete();
		} else {
			temp.renameTo(fileForHash);
		}
		return "images/" + hashCode;
	}

	/**
	 * Each byte becomes two upper-case hex digits: 0xAB gives "AB" and -1 gives "FF".
	 */
	private String toHexString(byte[] digest) {
		if (digest == null)
			return null;
		StringBuilder sb = new StringBuilder(2 * digest.length);
		for (byte b : digest) {
			sb.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * Builds the instance from the definition: merges parameters into configuration, filters
	 * sequences by target properties, clones the profile and picks optional software and the
	 * bundled JRE architecture.
	 */
	public static MInstallerInstance createInstallerInstance(
			MInstallerDefinition definition, Set<String> usedConfigurationKeys,
			Set<String> sequenceIds, BuildRequest request, String targetOS) {
		MInstallerTarget target = request.getTarget();
		MInstallerInstance instance = new MInstallerInstance();
		// clone also fills the request's parameter map with definition defaults for missing IDs.
		SortedSet<MConfiguration> configuration = clone(definition
				.getConfiguration(), definition.getParameters(), request
				.getParameters());
		if (usedConfigurationKeys != null) {
			stripConfigurationOfUnusedKeys(configuration,
					usedConfigurationKeys);
		}
		instance.setConfiguration(configuration);
		instance.setContainer(target.getContainerID());
		instance.setPrimarySequence(target.getSequenceID());
		instance.setIncompleteDownloadSequence(target
				.getIncompleteDownloadSequenceID());
		instance.setUndoSequence(target.getUndoSequenceID());
		instance.setUnattended(target.getUnattended());
		// These values feed matchesFilter for runs and processors; osgi.os defaults to all three
		// OS names when targetOS is null.
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put("osgi.os", targetOS != null ? targetOS
				: "macosx,win32,linux");
		properties.put("osgi.arch", "x86,x86_64");
		if (definition.getInstallDefinition() != null
				&& definition.getInstallDefinition().getProfile() != null) {
			MInstallBlueprint profile = definition.getInstallDefinition()
					.getProfile().getBlueprint();
			if (profile != null)
				properties.put("blueprint.src", profile
						.hasBlueprintFromCatalog() ? "blueprint"
						: "installer");
		} else if (definition.getInstallDefinition() != null
				&& definition.getInstallDefinition().getExternalLineup() != null) {
			properties.put("blueprint.src", "installer");
		}
		properties.put("network.downloads", Boolean.toString(target
				.getInstallerBuild().getCapabilities().hasNetworkDownloads()));
		properties
				.put("auth.requested",
						Boolean.toString(target.getInstallerBuild()
								.getCapabilities()
								.hasAuthenticationRequested()));
		properties.put("bundled.artifacts", Boolean.toString(target
				.getNativeInstaller().hasBundleArtifacts()));
		instance.setSequences(cloneAndFilter(definition.getSequences(),
				properties, sequenceIds));
		// replace the host name of the server URL if needed
		definition.getRuntimeSettings().getPulseServer().setUrl(
				HostnameReplacementServices.replaceHostnameIfNeeded(definition
						.getRuntimeSettings().getPulseServer().getUrl()));
		// The hostname replacement above changes the definition's own runtime settings, and the
		// instance shares that same object.
		instance.setRuntimeSettings(definition.getRuntimeSettings());
		instance.setIuDisplayCategories(definition.getIuDisplayCategories());
		instance.setAvailableProfiles(definition.getAvailableProfiles());
		if (definition.getInstallDefinition() != null) {
			if (definition.getInstallDefinition().getProfile() != null) {
				MBlueprintFromCatalog blueprintFromCatalog = definition
						.getInstallDefinition().getProfile().getBlueprint()
						.getBlueprintFromCatalog();
				// An explicitly included optional software ID wins; otherwise it is chosen when
				// the definition has exactly one entry.
				if (blueprintFromCatalog != null
						&& blueprintFromCatalog.getIncludeOptionalSoftware() != null) {
					instance.setOptionalSoftware(definition
							.getOptionalSoftwareByID(blueprintFromCatalog
									.getIncludeOptionalSoftware().getId()));
				} else if (definition.getOptionalSoftware() != null
						&& definition.getOptionalSoftware().size() == 1) {
					instance.setOptionalSoftware(definition
							.getOptionalSoftware().first());
				}
			}
			if (definition.getInstallDefinition().getProfile() != null)
				instance.setProfile(cloneAndClean(definition
						.getInstallDefinition().getProfile()));
			instance.setEclipsePlugin(definition.getInstallDefinition()
					.getEclipsePlugin());
			instance.setExternalLineup(definition.getInstallDefinition()
					.getExternalLineup());
		}
		instance.setPublicVersion(request.getPublicVersion());
		instance.setInternalVersion(request.getInternalVersion().toString());
		if (definition.getInstallDefinition() != null
				&& definition.getInstallDefinition().getProfile() != null) {
			MJreFromInstaller jreFromInstaller = definition
					.getInstallDefinition().getProfile().getJreFromInstaller();
			// A bundled JRE architecture is set for native builds whose profile uses the installer
			// JRE in ALWAYS mode, taken from the target OS platform settings.
			if (jreFromInstaller != null && MJreFromInstallerUsageMode.ALWAYS.equals(jreFromInstaller.getUsageMode())) {
				if (request instanceof NativeBuildRequest) {
					NativeBuildRequest nativeBuildRequest = (NativeBuildRequest) request;
					MJreForInstaller installerJre = null;
					MPlatforms platforms = target.getNativeInstaller().getPlatforms();
					switch (nativeBuildRequest.getTargetOS()) {
						case LINUX:
							installerJre = platforms.getLinux().getJre();
							break;
						case MAC:
							installerJre = platforms.getMac().getJre();
							break;
						case WINDOWS:
							installerJre = platforms.getWindows().getJre();
							break;
						default:
							break;
					}
					if (installerJre != null) {
						instance.setBundledJreArch(installerJre.getBundledJreArch());
					}
				}
			}
		}
		return instance;
	}

	/**
	 * A null sequenceIds keeps every sequence; otherwise only listed IDs survive.
	 */
	private static SortedSet<MSequence> cloneAndFilter(
			SortedSet<MSequence> sequences,
			Dictionary<String, String> properties, Set<String> sequenceIds) {
		SortedSet<MSequence> result = new TreeSet<MSequence>();
		for (MSequence sequence : sequences) {
			if (sequenceIds == null || sequenceIds.contains(sequence.getId()))
				result.add(cloneAndFilter(sequence, properties));
		}
		return result;
	}

	/**
	 * Copies a sequence with runs and processors whose filters fail removed; inherited steps and
	 * runs are shared by reference and steps stay even when all their runs are filtered out.
	 */
	private static MSequence cloneAndFilter(MSequence sequence,
			Dictionary<String, String> properties) {
		MSequence result = new MSequence();
		result.setId(sequence.getId());
		result.setKeyScope(sequence.getKeyScope());
		result.setSteps(new ArrayList<MStep>());
		for (MStep step : sequence.getSteps()) {
			if (step instanceof MStepInherited) {
				// can safely copy by reference
				result.getSteps().add(step);
			} else {
				MStep resultStep = new MStep();
				resultStep.setId(step.getId());
				resultStep.setName(step.getName());
				resultStep.setRuns(new ArrayList<MRun>());
				if (step.getRuns() != null) {
					for (MRun run : step.getRuns()) {
						if (matchesFilter(run.getFilter(), properties)) {
							if (run instanceof MRunInherited) {
								// can safely copy by reference
								resultStep.getRuns().add(run);
							} else {
								MRun resultRun = new MRun();
								resultRun.setId(run.getId());
								resultRun.setKeyScope(run.getKeyScope());
								resultRun.setModule(run.getModule());
								resultRun.setOnRedirects(run.getOnRedirects());
								if (run.getProcessors() != null) {
									resultRun
											.setProcessors(new ArrayList<MProcessor>());
									for (MProcessor processor : run
											.getProcessors()) {
										if (matchesFilter(processor.getFilter(),
												properties)) {
											// The copy keeps ID, key scope and redirects but not
											// the filter, which has already been applied.
											MProcessor resultProcessor = new MProcessor();
											resultProcessor.setId(processor
													.getId());
											resultProcessor
													.setKeyScope(processor
															.getKeyScope());
											resultProcessor
													.setOnRedirects(processor
															.getOnRedirects());
											resultRun.getProcessors().add(
													resultProcessor);
										}
									}
								}
								resultStep.getRuns().add(resultRun);
							}
						}
						// omit items that don't match the filter
					}
				}
				result.getSteps().add(resultStep);
			}
		}
		return result;
	}

	/**
	 * A null filter matches; otherwise the filter created by the activator is tested against the
	 * properties.
	 */
	private static boolean matchesFilter(String filter,
			Dictionary<String, String> properties) {
		if (filter == null)
			return true;
		return InstallerToolsActivator.createFilter(filter).match(properties);
	}

	/**
	 * Reduces each configuration to the keys listed as used.
	 */
	private static void stripConfigurationOfUnusedKeys(
			SortedSet<MConfiguration> configuration, Set<String> usedKeys) {
		for (MConfiguration c : configuration) {
			c.retainKeys(usedKeys);
		}
	}

	/**
	 * Copies the profile, deep-copying the blueprint and supported platforms and sharing the other
	 * parts.
	 */
	private static MInstallProfile cloneAndClean(
			MInstallProfile installProfile) {
		MInstallProfile result = new MInstallProfile();
		result.setBlueprint(cloneAndClean(installProfile.getBlueprint()));
		result.setJreFromInstaller(installProfile.getJreFromInstaller());
		result.setJreFromBlueprint(installProfile.getJreFromBlueprint());
		result.setProfileSettings(installProfile.getProfileSettings());
		result.setSupportedPlatforms(cloneAndClean(installProfile
				.getSupportedPlatforms()));
		result.setUninstaller(installProfile.getUninstaller());
		return result;
	}

	/**
	 * Copies the catalog variant when present; otherwise the installer variant is copied, so one
	 * of the two must exist.
	 */
	private static MInstallBlueprint cloneAndClean(
			MInstallBlueprint blueprint) {
		MInstallBlueprint result = new MInstallBlueprint();
		MBlueprintFromCatalog original = blueprint.getBlueprintFromCatalog();
		if (original != null) {
			MBlueprintFromCatalog copy = new MBlueprintFromCatalog();
			result.setBlueprintFromCatalog(copy);
			copy.setId(original.getId());
			copy.setIncludeOptionalSoftware(original
					.getIncludeOptionalSoftware());
			copy.setProductFile(original.getProductFile());
			copy.setPrimaryShortcut(original.getPrimaryShortcut());
			copy.setShortcuts(original.getShortcuts());
			copy.setSoftware(original.getSoftware());
		} else {
			MBlueprintFromInstaller copy = new MBlueprintFromInstaller();
			result.setBlueprintFromInstaller(copy);
			MBlueprintFromInstaller original1 = blueprint
					.getBlueprintFromInstaller();
			copy.setPrimaryShortcut(original1.getPrimaryShortcut());
			copy.setShortcuts(original1.getShortcuts());
			copy.setGuid(original1.getGuid());
			copy.setBlueprintID(original1.getBlueprintID());
			copy.setTitle(original1.getTitle());
			copy.setLineup(original1.getLineup());
			copy.setFootprint(original1.getFootprint());
		}
		return result;
	}

	/**
	 * Keeps the architecture, plus the window system on Mac, for each platform; a null list
	 * becomes an empty set.
	 */
	private static MSupportedPlatforms cloneAndClean(
			MSupportedPlatforms supportedPlatforms) {
		MSupportedPlatforms copy = new MSupportedPlatforms();
		SortedSet<MLinuxSupportedPlatform> linuxCopy = new TreeSet<MLinuxSupportedPlatform>();
		if (supportedPlatforms.getLinuxPlatforms() != null) {
			for (MLinuxSupportedPlatform p : supportedPlatforms
					.getLinuxPlatforms()) {
				MLinuxSupportedPlatform platformCopy = new MLinuxSupportedPlatform();
				platformCopy.setArch(p.getArch());
				linuxCopy.add(platformCopy);
			}
		}
		copy.setLinuxPlatforms(linuxCopy);
		SortedSet<MMacSupportedPlatform> macCopy = new TreeSet<MMacSupportedPlatform>();
		if (supportedPlatforms.getMacPlatforms() != null) {
			for (MMacSupportedPlatform p : supportedPlatforms.getMacPlatforms()) {
				MMacSupportedPlatform platformCopy = new MMacSupportedPlatform();
				platformCopy.setArch(p.getArch());
				platformCopy.setWs(p.getWs());
				macCopy.add(platformCopy);
			}
		}
		copy.setMacPlatforms(macCopy);
		SortedSet<MWindowsSupportedPlatform> windowsCopy = new TreeSet<MWindowsSupportedPlatform>();
		if (supportedPlatforms.getWindowsPlatforms() != null) {
			for (MWindowsSupportedPlatform p : supportedPlatforms
					.getWindowsPlatforms()) {
				MWindowsSupportedPlatform platformCopy = new MWindowsSupportedPlatform();
				platformCopy.setArch(p.getArch());
				windowsCopy.add(platformCopy);
			}
		}
		copy.setWindowsPlatforms(windowsCopy);
		return copy;
	}

	/**
	 * Clones configurations, merges parameters into the global configuration, and creates an empty
	 * global one when none exists; a definition default {a=1} with request {a=2} keeps 2.
	 */
	private static SortedSet<MConfiguration> clone(
			SortedSet<MConfiguration> src, MParameters sourceParameters,
			Map<String, String> parameters) {
		if (sourceParameters != null) {
			for (MParam param : sourceParameters.getParams()) {
				if (!parameters.containsKey(param.getId())) {
					parameters.put(param.getId(), param.getValue());
				}
			}
		}
		boolean global = false;
		TreeSet<MConfiguration> result = new TreeSet<MConfiguration>();
		for (MConfiguration source : src) {
			MConfiguration clone = new MConfiguration();
			clone.setApplicability(source.getApplicability());
			clone.setValues(cloneValues(source.getValues()));
			if (clone.getApplicability().isGlobal()) {
				global = true;
				mergeParameters(clone, parameters);
			}
			result.add(clone);
		}
		if (!global) {
			MConfiguration global_config = new MConfiguration();
			MApplicability a = new MApplicability();
			MFlag g = new MFlag();
			a.setGlobal(g);
			global_config.setApplicability(a);
			global_config.setValues(new TreeSet<MKeyedValue>());
			mergeParameters(global_config, parameters);
			result.add(global_config);
		}
		return result;
	}

	/**
	 * Each parameter becomes a text value replacing any equal entry; with null values and no
	 * parameters the loop does nothing.
	 */
	private static void mergeParameters(MConfiguration global_config,
			Map<String, String> parameters) {
		SortedSet<MKeyedValue> values = global_config.getValues();
		if (values == null && !parameters.isEmpty()) {
			values = new TreeSet<MKeyedValue>();
			global_config.setValues(values);
		}
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			MText g = new MText();
			g.setKey(entry.getKey());
			g.setValue(entry.getValue());
			values.remove(g);
			global_config.getValues().add(g);
		}
	}

	/**
	 * Returns null for null or empty sets; images are copied with their provider re-initialized
	 * and other values are shared.
	 */
	private static SortedSet<MKeyedValue> cloneValues(
			SortedSet<MKeyedValue> values) {
		if (values == null || values.isEmpty())
			return null;
		TreeSet<MKeyedValue> result = new TreeSet<MKeyedValue>();
		for (MKeyedValue value : values) {
			if (value instanceof MImage) {
				MImage original = (MImage) value;
				MImage copy = new MImage();
				copy.setKey(original.getKey());
				copy.setSrc(original.getSrc());
				copy.setScopes(original.getScopes());
				copy.init(original.getProvider());
				result.add(copy);
			} else if (value instanceof MImages) {
				MImages original = (MImages) value;
				MImages copy = new MImages();
				copy.setKey(original.getKey());
				copy.setScopes(original.getScopes());
				if (original.getImages() != null) {
					ArrayList<MImagesEntry> entriesCopy = new ArrayList<MImagesEntry>();
					for (MImagesEntry e : original.getImages()) {
						MImagesEntry eCopy = new MImagesEntry();
						eCopy.setSrc(e.getSrc());
						entriesCopy.add(eCopy);
					}
					copy.setImages(entriesCopy);
				}
				copy.init(original.getProvider());
				result.add(copy);
			} else {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Static: affects every generator and later generate call until replaced, and null restores
	 * standard behaviour.
	 */
	public static void setExtraContentProvider(
			ISettingsContentProvider contentProvider) {
		extraContentProvider = contentProvider;
	}

	/**
	 * Upload request sending installer.xml gzip-compressed with session credentials and
	 * identification headers.
	 */
	public static class InstallDefinitionUploadRequest implements
			IMaynstallRequest {

		private File toUpload;
		private Map<String, String> headers;

		public InstallDefinitionUploadRequest(File toUpload) {
			this.toUpload = toUpload;
			headers = new HashMap<String, String>();
		}

		/**
		 * The base path defaults to "/pulse/action/" and can be changed with the
		 * maynstall.basepath system property.
		 */
		public String getRelativeURL() {
			return System.getProperty("maynstall.basepath", "/pulse/action/")
					+ "registerInstaller";
		}

		public Class<?> getResponseClass() {
			return MaynstallBinaryResponse.class;
		}

		/**
		 * Retry settings are ignored; registerInstaller performs its own retries.
		 */
		public void setAttemptRetry(boolean attemptRetry) {
		}

		/**
		 * Headers come from the session, the machine fingerprint and this bundle's version, then
		 * any guid or blueprintid set earlier.
		 */
		public void toWire(IHttpConnectionRequest request) throws IOException {
			request.setRequestProperty("Pulse-Credentials",
					(String) MaynstallActionServices.getInstance()
							.getSession().get("_credentials"));
			request.setRequestProperty("handshake",
					(String) MaynstallActionServices.getInstance()
							.getSession().get("_handshake"));
			request.setRequestProperty("machineid", PlatformServices
					.getInstance().getMachineFingerprint());
			request
					.setRequestProperty(
							"installerversion",
							PulseBuild
									.getVersion(
											"com.privavik.pulse.tools.installer")
									.toString());
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.setRequestProperty(entry.getKey(), entry.getValue());
			}
			// use GZIP encoding for the upload
			OutputStream stream = request.getOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(stream, 128 * 1024);
			InputStream fis = new BufferedInputStream(new FileInputStream(
					toUpload));
			try {
				StreamServices.copy(fis, gzos);
			} finally {
				fis.close();
			}
			// finish writes the gzip trailer without closing the request stream.
			gzos.finish();
			gzos.flush();
		}

		public MaynstallBinaryResponse execute() throws HttpErrorResponse,
				IOException {
			return MaynstallActionServices.getInstance().getMaynstallClient()
					.execute(this);
		}

		/**
		 * Stored as the guid header sent by toWire.
		 */
		public void setGuid(String guid) {
			headers.put("guid", guid);
		}

		/**
		 * Stored as the blueprintid header sent by toWire.
		 */
		public void setBlueprintID(String blueprintID) {
			headers.put("blueprintid", blueprintID);
		}

	}
}

/*
 * Turns one JetBrains plugin library into a p2 update site and uploads it, as an Eclipse
 * background job. run drives the work: packageJetbrains creates a metadata and an artifact
 * repository under targetDir/site and builds the site. The site build wraps the plugin file in a
 * zip and stores it as one binary artifact, with a second artifact holding the plugin descriptor
 * as node.xml. It then creates one installable unit per supported OS architecture plus a metadata
 * unit. Finally it writes an index of the units and the library model next to the site.
 * LibraryServices uploads the whole directory, and targetDir is then deleted whether or not the
 * steps succeeded.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.admin.IULicenseAndPropertyHelper;
import com.privavik.pulse.client.delivery.admin.LibraryServices;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.contexts.IMissingDescriptorsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.JetbrainsContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginId;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;
import com.privavik.secure.jetbrains.plugin.inspector.util.JetBrainsSoftwareUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.swt.widgets.Display;

public class ThirdPartyLibraryPackageJetbrainsAndUploadJob extends Job {
	
	/**
	 * The three platforms that get an installable unit. Each unit carries its own filter and
	 * plugins path, but all of them point at the same plugin artifact.
	 */
	private static JetbrainsLibraryArchitectures[] ARCHITECTURES = new JetbrainsLibraryArchitectures[] {
		JetbrainsLibraryArchitectures.LINUX_X86_64,
		JetbrainsLibraryArchitectures.MACOSX_X86_64,
		JetbrainsLibraryArchitectures.WINDOWS_X86_64
	};

	private ThirdPartyLibraryVersion toPackage;
	/**
	 * Scratch directory that holds the site, the wrapped plugin and the index files; run deletes
	 * it after the upload.
	 */
	private File targetDir;
	private LibraryVersionImportContext context;
	/**
	 * Id of the unit that is flagged as exposed in imported-ius.xml.gz; every other unit is
	 * written as not exposed.
	 */
	private String iuID;
	private IMissingDescriptorsContext missingDescriptorsContext;
	private Version iuVersion;

	public ThirdPartyLibraryPackageJetbrainsAndUploadJob(
			final ThirdPartyLibraryVersion toPackage, String iuID, final File targetDir,
			final LibraryVersionImportContext context,
			final IMissingDescriptorsContext missingDescriptorsContext) {
		super("Packaging " + toPackage.getTitle());
		this.toPackage = toPackage;
		this.targetDir = targetDir;
		this.context = context;
		this.iuID = iuID;
		this.missingDescriptorsContext = missingDescriptorsContext;
		// Version.parseVersion throws IllegalArgumentException for a string p2 cannot parse, so a
		// malformed library version fails here, before the job is scheduled.
		this.iuVersion = Version.parseVersion(toPackage.getVersion().toString());
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Progress goes to the dashboard's own monitor rather than the job's monitor argument, so
		// it shows in the admin dashboard.
		final ITransProgressMonitor transMonitor = context.getDashboard()
				.getProgressProvider().newProgressMonitor();
		// The 100 units are split as 1 up front, 45 for packaging, 50 for upload and 4 for
		// cleanup.
		SubMonitor progress = SubMonitor.convert(transMonitor, "Packaging "
				+ toPackage.getTitle(), 100);
		progress.worked(1);
		try {
			try {
				IStatus status = packageJetbrains(progress
						.newChild(45));
				// An ERROR status is turned into an exception so that the upload is skipped and
				// the shared catch below logs and reports it.
				if (status.matches(IStatus.ERROR))
					throw new CoreException(status);

				status = LibraryServices
						.getInstance()
						.uploadLibraryVersion(
								toPackage,
								missingDescriptorsContext
										.getMissingArtifactDescriptors(),
								targetDir, progress.newChild(50));
				if (status.matches(IStatus.ERROR))
					throw new CoreException(status);
			} finally {
				// The inner finally removes targetDir after both success and failure; the upload
				// must therefore finish inside the try, because it reads from this directory.
				PlatformServices.getInstance().deleteAll(targetDir,
						progress.newChild(4));
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE,
					"Could not package " + toPackage.getTitle() + " [" + toPackage.getId() + "]", e);
			// Job.run executes off the UI thread, so the error dialog is posted to the SWT display
			// thread with asyncExec.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					IAdminDashboard dashboard = context.getDashboard();
					TransMessageDialog.openError(new TransDialogBrandingProvider(
							dashboard.getBranding(), dashboard), null,
							"Package Error", "Could not package "
									+ toPackage.getTitle()
									+ "\nPlease see the error log for more details.");
				}
			});
		} finally {
			progress.setWorkRemaining(0);
			progress.done();
			transMonitor.done();
		}
		// Failures are reported only through the log and the dialog; the job itself finishes with
		// an OK status either way.
		return Status.OK_STATUS;
	}

	/**
	 * Errors are not thrown: any exception during the build or the file writing becomes an ERROR
	 * status for run to check.
	 */
	private IStatus packageJetbrains(final SubMonitor progress) {
		try {
			File site = new File(targetDir, "site");
			// The metadata and artifact repositories share the same site URI, so content.xml and
			// artifacts.xml end up side by side in targetDir/site.
			IMetadataRepository tempMetadataRepository = P2Provider
					.service(IMetadataRepositoryManager.class)
					.createRepository(
							site.toURI(),
							toPackage.getTitle(),
							"org.eclipse.equinox.p2.metadata.repository.simpleRepository",
							getMetadataRepoProperties());
			IArtifactRepository tempArtifactRepository = P2Provider
					.service(IArtifactRepositoryManager.class)
					.createRepository(
							site.toURI(),
							toPackage.getTitle(),
							"org.eclipse.equinox.p2.artifact.repository.simpleRepository",
							getArtifactRepoProperties());
			
			Set<IRequirement> extraDependencies = new HashSet<>();
			
			progress.beginTask("Building jetbrains site", 1);
			// Fills both repositories; the units are read back from the metadata repository just
			// below.
			buildJetbrainsPluginSite(context.getJetbrainsContentFile(), extraDependencies, tempMetadataRepository, tempArtifactRepository, progress.newChild(1));
			
			// A sorted set, so the written index has a fixed order that follows
			// InstallableUnitID's ordering.
			SortedSet<InstallableUnitID> ids = new TreeSet<InstallableUnitID>();
			Locale locale = new Locale("df", "LT");
			Set<IInstallableUnit> units = tempMetadataRepository.query(
					QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet();
			for (IInstallableUnit unit : units) {
				InstallableUnitID id = new InstallableUnitID();
				id.setExposed(unit.getId().equals(iuID));
				// Group status is read from the p2 group-type property, which must be exactly the
				// string "true".
				id.setGroup("true".equals(unit
						.getProperty(MetadataFactory.InstallableUnitDescription.PROP_TYPE_GROUP)));
				id.setId(unit.getId());
				id.setLabel(IULicenseAndPropertyHelper.getIUProperty(unit,
						IInstallableUnit.PROP_NAME, locale));
				id.setVersion(new org.osgi.framework.Version(unit.getVersion()
						.toString()));
				ids.add(id);
			}

			InstallableUnitIDs iuIds = new InstallableUnitIDs();
			iuIds.setIUs(ids);
			// The index is gzip-compressed UTF-8 XML; closing the writer in finally also finishes
			// the GZIP stream, and without that close the file would be incomplete.
			Writer iusWriter = new OutputStreamWriter(new GZIPOutputStream(
					new FileOutputStream(new File(targetDir,
							"imported-ius.xml.gz"))), "UTF-8");
			try {
				DeliveryMarshaller.getInstance().marshalToUTF8Writer(iuIds,
						iusWriter);
			} finally {
				iusWriter.close();
			}

			// The library model is written in plain form next to the site, so the upload step can
			// send it along with the site.
			DeliveryMarshaller.getInstance().marshalToFile(toPackage,
					new File(targetDir, "third-party.xml"));
			return Status.OK_STATUS;
		} catch (Exception e) {
			return new Status(IStatus.ERROR,
					"com.privavik.pulse.tools.delivery.admin", "Unable to build "
							+ toPackage.getTitle(), e);
		}
	}
	
	private void buildJetbrainsPluginSite(final JetbrainsContentsFile jetbrains, Set<IRequirement> extraDependencies, IMetadataRepository mdRepo, IArtifactRepository artifactRepository, SubMonitor monitor) throws Exception {
		
		// Artifacts are stored first, because each unit built below refers to an artifact key that
		// prepareArtifactForPlugins returns.
		Set<JetBrainsPluginArtifact> preparedArtifacts = prepareArtifactForPlugins(jetbrains, (SimpleArtifactRepository) artifactRepository, monitor.newChild(40, SubMonitor.SUPPRESS_NONE));
		
		Set<IInstallableUnit> units = new HashSet<IInstallableUnit>();
		SoftwarePackFamily family = AdminConsoleRoot.getRoot()
				.getPackFamilyByID(JetBrainsPackVersionUtil.INTELLIJ_FAMILY);
		SortedSet<SoftwarePack> packs = family.getPacks();
		SortedSet<String> bundledPlugins = new TreeSet<String>();
		// Collects the ids of plugins that ship with IntelliJ from every version of every pack in
		// the family, except the packs "jetbrains" and "jetbrains-popular-pack".
		for (SoftwarePack pack : packs) {
			if ("jetbrains".equals(pack.getId())
					|| "jetbrains-popular-pack".equals(pack.getId()))
				continue;
			SortedSet<SoftwarePackVersion> versions = pack.getVersions();
			for (SoftwarePackVersion version : versions) {
				SortedMap<String, String> params = version.getParameters();
				if (params == null)
					continue;
				if (params.containsKey("jetbrains.base.plugins")) {
					String value = params.get("jetbrains.base.plugins");
					// The parameter is a comma-separated list; for example " a, b ,c" yields "a",
					// "b" and "c" after trimming.
					StringTokenizer tokenizer = new StringTokenizer(value, ",");
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken().trim();
						bundledPlugins.add(token);
					}
				}
			}
		}
		
		Set<IRequirement> additionalRequirements = new HashSet<IRequirement>();
		if (jetbrains.getDescriptor() != null) {
			Set<PluginId> deps = jetbrains.getDescriptor().getDepends();
			if (deps != null && !deps.isEmpty()) {
				for (PluginId id : deps) {
					// A dependency becomes a requirement only when it is not in the bundled set
					// and its id starts with neither "com.intellij" nor "org.jetbrains.plugins".
					// The other dependencies are left out because they are expected to be present
					// in the IDE already.
					if (!bundledPlugins.contains(id.getIdString()) && !id.getIdString().startsWith("com.intellij") && !id.getIdString().startsWith("org.jetbrains.plugins") ) {
						// The flags make this a mandatory, non-multiple, non-greedy requirement on
						// a unit with that id.
						additionalRequirements.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
								id.getIdString(), VersionRange.emptyRange, (String) null, false, false, false));
					}
				}
			}
		}
		
		for (final JetBrainsPluginArtifact artifact : preparedArtifacts) {
			MetadataFactory.InstallableUnitDescription fragment = new MetadataFactory.InstallableUnitDescription();
			// The metadata artifact has no architecture and keeps its bare key id; the other units
			// get the architecture's IU suffix appended.
			final String prefix = artifact.getArchitecture() == null ? "" : artifact.getArchitecture().getIUSuffix();
			final String iuId = artifact.getKey().getId() + prefix;
			
			fragment.setId(iuId);
			fragment.setVersion(artifact.getKey().getVersion());
			fragment.setArtifacts(new IArtifactKey[] {artifact.getKey()});
			
			if (artifact.getArchitecture() != null) {
				// Architecture units provide three ids: the library-wide
				// "jetbrains.thirdparty.plugin.<library id>", the plugin's own id and the suffixed
				// unit id. A requirement on the plugin id can therefore be met by whichever unit
				// passes its platform filter.
				fragment.setCapabilities(new IProvidedCapability[] {
					MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, "jetbrains.thirdparty.plugin." + toPackage.getId(), artifact.getKey().getVersion()),	
					MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, artifact.getDescriptor().getPluginId().getIdString(), artifact.getKey().getVersion()),	
					MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, iuId, artifact.getKey().getVersion())	
				});
				// The filter limits installation to the matching platform.
				fragment.setFilter(artifact.getFilter());
			} else {
				fragment.setCapabilities(new IProvidedCapability[] {
						MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, iuId, artifact.getKey().getVersion()),	
					});
			}
			
			final String pluginsDir = artifact.getPluginsPath();
			fragment.setProperty("footprint.contents", "true");
			fragment.setProperty("footprint.id", artifact.getDescriptor().getPluginId().toString());
			fragment.setProperty(IInstallableUnit.PROP_NAME, artifact.getDescriptor().getPluginId().toString());
			
			if (artifact.getArchitecture() == null) {
				// The metadata unit has no target path; the "footprint.plugin.meta" marker is what
				// tells it apart from the architecture units.
				fragment.setProperty("footprint.plugin.meta", "true");
			} else {
				fragment.setProperty("footprint.target.path", pluginsDir);
				if (artifact.isJar()) {
					// Marks units whose source plugin was not a zip, that is a plugin file that
					// getPluginFile wrapped into a zip.
					fragment.setProperty("footprint.jar.file", "true");
				}
			}
			
			fragment.setSingleton(true);
			// The update range is exactly [v, v], so this unit replaces only an installed unit
			// with the same id and version.
			fragment.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(iuId,
				new VersionRange(artifact.getKey().getVersion(), true, artifact.getKey().getVersion(), true), IUpdateDescriptor.NORMAL, null));
			
			fragment.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.pulse.native", Version.createOSGi(1, 0, 0)));
			
			Map<String, String> touchpointData = new TreeMap<String,String>();
			// Builds the unzip target from the plugins path. For a null path or "." it stays
			// "${installFolder}". For "${productName}.app/Contents/plugins" it becomes
			// "${installFolder}/${productName}.app/Contents/plugins". Backslashes are turned into
			// slashes, and a slash is added only when the path lacks one.
			String folder = "${installFolder}";
			if (pluginsDir != null && !pluginsDir.equals(".")) {
				String sub = pluginsDir.replace('\\','/');
				if (!sub.startsWith("/"))
					folder += "/";
				folder += sub;
			}
			
			// Install unzips the artifact into the folder, and uninstall removes what that unzip
			// created.
			touchpointData.put("uninstall", "cleanupzip(source:@artifact, target:" + folder + ");");
			touchpointData.put("install", new StringBuffer("unzip(source:@artifact, target:" + folder + ");").toString());
			
			fragment.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));

			// Every unit gets the same requirement set; when it is empty the description keeps its
			// default requirements.
			if (!additionalRequirements.isEmpty()) {
				fragment.setRequirements(additionalRequirements.toArray(new IRequirement[additionalRequirements.size()]));
			}
			
			IInstallableUnit unit = MetadataFactory.createInstallableUnit(fragment);
			units.add(unit);
		}
		// All units are added in one call once every description is complete.
		mdRepo.addInstallableUnits(units);
	}
	
	/**
	 * Returns one artifact entry per architecture, all sharing a single plugin key, plus one
	 * metadata entry. The repository must be a SimpleArtifactRepository, because getOutputStream
	 * is called on it directly.
	 */
	private Set<JetBrainsPluginArtifact> prepareArtifactForPlugins(final JetbrainsContentsFile jetbrains, SimpleArtifactRepository repo, SubMonitor monitor) throws Exception {
		Set<JetBrainsPluginArtifact> artifacts = new HashSet<JetBrainsPluginArtifact>();
		monitor.worked(10);
		monitor.beginTask("Creating update site artifacts", 1);
		PluginNode node = jetbrains.getDescriptor();
		monitor.setTaskName(MessageFormat.format(
				"Artifact for plugin {0} version {1}", node
						.getPluginId().getIdString(), jetbrains
						.getVersion()));
		// The plugin is wrapped in a zip once, before the loop; every architecture pass reuses
		// this same file.
		File zipPluginFile = getPluginFile(jetbrains.getFile(), node.getPluginId().getIdString());
		for (JetbrainsLibraryArchitectures architecture : ARCHITECTURES) {
			String plugin = node.getPluginId().getIdString();
			Version eclipseVersion = Version.parseVersion(JetBrainsSoftwareUtil.convertToOSGiVersion(jetbrains
					.getVersion()).toString());
			IMatchExpression archFilter = InstallableUnit.parseFilter(architecture.getFilter());
			// The key has the same classifier, id and version for every architecture. After the
			// first pass has stored it, the later passes find the descriptor and skip the copy.
			// That is why deleting the plugin directory at the end of the first pass does not
			// break the later ones.
			ArtifactKey artifactKey = new ArtifactKey(
					"binary", plugin, eclipseVersion);
			IArtifactRepository artifactRepository = repo;
			IQueryResult<IArtifactDescriptor> existingArtifactKeys = artifactRepository
					.descriptorQueryable().query(
							new ArtifactDescriptorQuery(artifactKey.getId(),
									new VersionRange(eclipseVersion, true,
											eclipseVersion, true), null),
							new NullProgressMonitor());
			if (existingArtifactKeys.isEmpty()) {
				MessageDigest md5 = null;
				try {
					md5 = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException(
							"Could not retrieve MD5 algorithm", e);
				}
				String base = zipPluginFile.getParentFile()
						.getAbsolutePath();
				// Cuts the parent directory and its separator off the path, leaving only the file
				// name. With name p.zip, length 2048 and lastModified 5000, the MD5 input is
				// "p.zip-2048-5000".
				String path = zipPluginFile.getPath().substring(base.length() + 1);
				String signStr = path + '-' + zipPluginFile.length() +
						'-' + zipPluginFile.lastModified();
				md5.update(signStr.getBytes());
				
				String signature = BinarySignatureService
						.convertToHex(md5.digest());
				ArtifactDescriptor desc = new ArtifactDescriptor(artifactKey);
				// The hex MD5 is stored on the descriptor as "footprint.signature"; it is computed
				// from the name, size and timestamp, not from the file's bytes.
				desc.setProperty("footprint.signature", signature);
					
					
				InputStream in = new FileInputStream(zipPluginFile);
				try {
					// The artifact content is written through the repository's stream; closing
					// that stream is what completes the write.
					OutputStream out = repo.getOutputStream(desc);
					try {
						copy(out, in, zipPluginFile.length());
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
			// isJar is true when the source file name does not end in ".zip", and the touchpoint
			// marks such units as a jar file.
			JetBrainsPluginArtifact artifact = new JetBrainsPluginArtifact(artifactKey, archFilter, getPluguinsDirectoryPath(architecture), node, architecture, !jetbrains.getFile().getName().endsWith(".zip"));
			artifacts.add(artifact);
			// The descriptor artifact id is the plugin id plus ".sdcpluginmeta", for example "foo"
			// becomes "foo.sdcpluginmeta".
			String metadataId = MessageFormat.format("{0}.sdcpluginmeta", plugin);
			artifactKey = new ArtifactKey(
					"binary", metadataId, eclipseVersion);
			existingArtifactKeys = artifactRepository
					.descriptorQueryable().query(
							new ArtifactDescriptorQuery(artifactKey.getId(),
									new VersionRange(eclipseVersion, true,
											eclipseVersion, true), null),
							new NullProgressMonitor());
			if (existingArtifactKeys.isEmpty()) {
				MessageDigest md5 = null;
				try {
					md5 = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException(
							"Could not retrieve MD5 algorithm", e);
				}
				String base = zipPluginFile.getParentFile()
						.getAbsolutePath();
				File nodeFile = new File(zipPluginFile.getParentFile(), "node.xml");
				// node.xml is written into the plugin's scratch directory only if it is missing,
				// so both the signature and the zip use that file.
				if (!nodeFile.exists()) {
					DeliveryMarshaller.getInstance().marshalToFile(node, nodeFile);
				}
				String path = nodeFile.getPath().substring(base.length() + 1);
				String signStr = path + '-' + nodeFile.length() +
						'-' + nodeFile.lastModified();
				md5.update(signStr.getBytes());
				
				String signature = BinarySignatureService
						.convertToHex(md5.digest());
				ArtifactDescriptor desc = new ArtifactDescriptor(artifactKey);
				desc.setProperty("footprint.signature", signature);
				// The descriptor is zipped into a temporary file first, so that the repository
				// receives a finished zip stream.
				File tempFile = File.createTempFile("node", "plugin");
				ZipOutputStream artifactOut = new ZipOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								tempFile)));
				try {
					byte[] buf = new byte[16384];
					int c;
					String targetZipEntryName = nodeFile
							.getName();
					ZipEntry ze = new ZipEntry(targetZipEntryName);
					ze.setTime(nodeFile.lastModified());
					// The entry's size and time are set from node.xml, so the zip records its
					// length and timestamp.
					ze.setSize(nodeFile.length());
					artifactOut.putNextEntry(ze);
					InputStream in = new BufferedInputStream(
							new FileInputStream(nodeFile));
					try {
						while ((c = in.read(buf)) >= 0) {
							artifactOut.write(buf, 0, c);
						}
					} finally {
						in.close();
					}
					artifactOut.closeEntry();
				} finally {
					artifactOut.close();
				}
					
				InputStream in = new FileInputStream(tempFile);
				try {
					OutputStream out = repo.getOutputStream(desc);
					try {
						copy(out, in, tempFile.length());
					} finally {
						out.close();
					}
				} finally {
					in.close();
					// The temporary zip is deleted in finally, after the input stream is closed,
					// whether or not the copy succeeds.
					tempFile.delete();
				}
				// The metadata entry has no filter, path or architecture; buildJetbrainsPluginSite
				// uses that null architecture to tell it apart.
				artifact = new JetBrainsPluginArtifact(artifactKey, null, null, node, null, false);
				artifacts.add(artifact);
			}
			
			// Removes the plugin scratch directory, including the wrapped zip and node.xml, on
			// every pass; later passes do not read it because their keys already exist.
			PlatformServices.getInstance().deleteAll(zipPluginFile.getParentFile(), new NullProgressMonitor());
			monitor.worked(1);
		}
		return artifacts;
	}
	
	/**
	 * Produces a zip under targetDir/<pluginID>. A ".zip" file is copied there unchanged. Any
	 * other file, for example foo.jar, becomes targetDir/foo/foo.zip with a single entry named
	 * foo.jar.
	 */
	private File getPluginFile(File pluginFile, String pluginID) throws IOException, InterruptedException {
		File dir = new File(targetDir, pluginID);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (pluginFile.getName().endsWith(".zip")) {
			File artifact = new File(dir, pluginFile.getName());
			PlatformServices.getInstance().copyFile(pluginFile, artifact, new NullProgressMonitor());
			return artifact;
		}
		File artifact = new File(dir, pluginID + ".zip");
		ZipOutputStream artifactOut = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(
						artifact)));
		try {
			byte[] buf = new byte[16384];
			int c;
			String targetZipEntryName = pluginFile.getName();
			// The entry keeps the source file name, timestamp and size, so unzipping restores the
			// original file as it was.
			ZipEntry ze = new ZipEntry(targetZipEntryName);
			ze.setTime(pluginFile.lastModified());
			ze.setSize(pluginFile.length());
			artifactOut.putNextEntry(ze);
			InputStream in = new BufferedInputStream(
					new FileInputStream(pluginFile));
			try {
				while ((c = in.read(buf)) >= 0) {
					artifactOut.write(buf, 0, c);
				}
			} finally {
				in.close();
			}
			artifactOut.closeEntry();
		} finally {
			artifactOut.close();
		}
		return artifact;
	}
	
	/**
	 * Maps an architecture to the plugins folder relative to the install folder: "plugins" on
	 * Windows and Linux, and inside the application bundle on macOS. Any other constant yields
	 * null, and the touchpoint then targets the install folder itself.
	 */
	private String getPluguinsDirectoryPath(JetbrainsLibraryArchitectures architecture) {
		String path = null;
		switch (architecture) {
		case WINDOWS_X86_64:
			path = "plugins";
			break;
		case LINUX_X86_64:
			path = "plugins";
			break;
		case MACOSX_X86_64:
			path = "${productName}.app/Contents/plugins";
			break;
		}
		return path;
	}
	
	private void copy(OutputStream out, InputStream in, long length)
			throws IOException {
		// Copies through a 1 MiB buffer; the loop stops at the first read that returns no bytes.
		byte[] buf = new byte[1024 * 1024];
		int c;
		while ((c = in.read(buf)) > 0) {
			out.write(buf, 0, c);
		}
	}
	

	private Map<String, String> getArtifactRepoProperties() {
		Map<String, String> result = new HashMap<String, String>();
		// Both repositories are written compressed; the artifact repository also sets p2's
		// publishPackFilesAsSiblings option.
		result.put("p2.compressed", "true");
		result.put("publishPackFilesAsSiblings", "true");
		return result;
	}

	/**
	 * Only compression is set for the metadata repository.
	 */
	private Map<String, String> getMetadataRepoProperties() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("p2.compressed", "true");
		return result;
	}

}

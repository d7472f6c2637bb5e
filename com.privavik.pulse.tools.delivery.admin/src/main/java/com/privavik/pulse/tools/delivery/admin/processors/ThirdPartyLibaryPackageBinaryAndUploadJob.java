/*
 * Builds a p2 update site for one third-party library version from the binary archives in the
 * import context, then uploads it and deletes the staging directory. run drives the sequence:
 * packageBinaryContents creates compressed metadata and artifact repositories under targetDir/site
 * and calls packageBinaryFile once per archive. Each call adds one filtered IU and its artifact,
 * and afterwards a group IU is added that requires each of those IUs at exactly the library's
 * version. A gzipped list of every IU in the repository and the library descriptor are written
 * beside the site, and the upload reads targetDir together with the missing artifact descriptors.
 * Tar archives are converted to zip by repackageTarToZip, which also reports owner-executable
 * entries so that chmod instructions can be attached.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.admin.IULicenseAndPropertyHelper;
import com.privavik.pulse.client.delivery.admin.LibraryServices;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.tools.delivery.admin.contexts.BinaryContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.IMissingDescriptorsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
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
import org.eclipse.equinox.internal.p2.core.helpers.TarEntry;
import org.eclipse.equinox.internal.p2.core.helpers.TarInputStream;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.swt.widgets.Display;

/**
 * Runs as an Eclipse Job, but reports progress to a monitor from the dashboard's progress provider
 * rather than to the monitor the job framework passes to run.
 */
public class ThirdPartyLibaryPackageBinaryAndUploadJob extends Job {
	private final ThirdPartyLibraryVersion toPackage;
	private final File targetDir;
	private final LibraryVersionImportContext context;
	/**
	 * Id of the group IU; each archive's IU id is this id plus a dot and the archive's target
	 * suffix.
	 */
	private String iuID;
	/**
	 * Parsed from the string form of the library version; every IU, requirement and artifact key
	 * created here uses this same version.
	 */
	private Version iuVersion;
	private IMissingDescriptorsContext missingDescriptorsContext;

	public ThirdPartyLibaryPackageBinaryAndUploadJob(ThirdPartyLibraryVersion toPackage, String iuID, File targetDir, 
		LibraryVersionImportContext context, IMissingDescriptorsContext missingDescriptorsContext) {
		super(new StringBuilder().append("Packaging ").append(toPackage.getTitle()).toString());
		this.toPackage = toPackage;
		this.targetDir = targetDir;
		this.context = context;
		this.iuID = iuID;
		this.missingDescriptorsContext = missingDescriptorsContext;
		this.iuVersion = Version.parseVersion(toPackage.getVersion().toString());
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		ITransProgressMonitor progressMonitor = context.getDashboard().getProgressProvider().newProgressMonitor();
		// 100 ticks in total: 1 up front, 45 for packaging, 50 for upload and 4 for cleanup.
		SubMonitor progress = SubMonitor.convert(progressMonitor, new StringBuilder().append("Packaging ").append(toPackage.getTitle()).toString(), 100);
		progress.worked(1);
		try {
			try {
				// An ERROR status is turned into an exception, so the upload is skipped and the
				// shared catch below reports the failure.
				IStatus status = packageBinaryContents(progress.newChild(45));
				if(status.matches(IStatus.ERROR)){
					throw new CoreException(status);
				}
				status = LibraryServices.getInstance().uploadLibraryVersion(toPackage,
						missingDescriptorsContext.getMissingArtifactDescriptors(), 
						targetDir, progress.newChild(50));
				if(status.matches(IStatus.ERROR)){
					throw new CoreException(status);
				}
			} finally {
				// Runs whether packaging or upload succeeded or failed, so the staged files never
				// outlive the job; the upload must be done reading targetDir before this point.
				PlatformServices.getInstance().deleteAll(targetDir, progress.newChild(4));
			}
		} catch (Exception ex) {
			// Failures are logged, and an error dialog is posted asynchronously to the SWT display
			// thread, because the job itself does not run on that thread.
			DeliveryLog.io().log(Level.SEVERE,
					new StringBuilder().append("Could not package ").append(toPackage.getTitle()).append(" [").append(toPackage.getId()).append("]").toString(), ex);
			Display.getDefault().asyncExec(new Runnable(){
				public void run() {
					IAdminDashboard dashboard = context.getDashboard();		
					TransMessageDialog.openError(
							new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), 
							null,
							"Package Error", 
							new StringBuilder().append("Could not package ").append(toPackage.getTitle()).append("\nPlease see the error log for more details.").toString()
						);
				}});
		}finally{
			progress.setWorkRemaining(0);
			progress.done();
			progressMonitor.done();
		}
		// OK is returned in every case; a failure reaches the user only through the log entry and
		// the dialog above.
		return Status.OK_STATUS;
	}
	
	/**
	 * Builds the site and writes the two side files; any exception is caught and returned as an
	 * ERROR status rather than thrown, and run checks that status.
	 */
	private IStatus packageBinaryContents(SubMonitor monitor) {
		try {
		File siteDir = new File(targetDir, "site");
		
		IMetadataRepositoryManager metadataRepositoryManager = P2Provider.service(IMetadataRepositoryManager.class);
		// The metadata and artifact repositories share one location, so the IUs and the artifacts
		// they reference form a single update site.
		IMetadataRepository metadataRepository = metadataRepositoryManager.createRepository(
				siteDir.toURI(), 
				toPackage.getTitle(),
				"org.eclipse.equinox.p2.metadata.repository.simpleRepository",
				getMetadataRepoProperties()
				);

		IArtifactRepositoryManager artifactRepositoryManager = P2Provider.service(IArtifactRepositoryManager.class);
		IArtifactRepository artifactRepository = artifactRepositoryManager.createRepository(
				siteDir.toURI(), 
				toPackage.getTitle(), 
				"org.eclipse.equinox.p2.artifact.repository.simpleRepository",
				getArtifactRepoProperties()
				);
		
		// initialize the group unit

		MetadataFactory.InstallableUnitDescription groupIUDescription = new MetadataFactory.InstallableUnitDescription();
		groupIUDescription.setId(iuID);
		groupIUDescription.setVersion(iuVersion);
		groupIUDescription.setProperty(IInstallableUnit.PROP_NAME, toPackage.getTitle());
		groupIUDescription.setProperty(MetadataFactory.InstallableUnitDescription.PROP_TYPE_GROUP, "true");
		groupIUDescription.setCapabilities(new IProvidedCapability[]{
				MetadataFactory.createProvidedCapability(
						IInstallableUnit.NAMESPACE_IU_ID,
						iuID,
						iuVersion
					)
		});

		// The update range runs from the empty version (inclusive) to this version (exclusive), so
		// for version 2.1.0 this IU replaces an installed 2.0.0 or 1.x of the same id.
		groupIUDescription.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(
				iuID,
				new VersionRange(Version.emptyVersion, true, iuVersion, false),
				0,
				null));
		
		groupIUDescription.setSingleton(true);
		
		//prepare the package
		Set<IRequirement> requirements = new HashSet<IRequirement>();
		//loop through the files to pack
		monitor.beginTask("Packaging files", context.getBinaryContentFiles().size());
		// One tick per archive; each call stores that archive's artifact and IU and adds the
		// group's requirement on it to the set.
		for(BinaryContentsFile file : context
				.getBinaryContentFiles()){
			packageBinaryFile(file, requirements, metadataRepository, artifactRepository, monitor.newChild(1));
		}
		// Set only after the loop, because the requirements are collected while the files are
		// packaged.
		groupIUDescription.setRequirements(requirements.toArray(new IRequirement[requirements.size()]));
		
		IInstallableUnit groupIU = MetadataFactory.createInstallableUnit(groupIUDescription);
		metadataRepository.addInstallableUnits(Collections.singleton(groupIU));
		
		//generate the list of contained IUs
		SortedSet<InstallableUnitID> allIUs = new TreeSet<InstallableUnitID>();
		Locale locale = new Locale("df","LT");
		// Every IU in the repository becomes an entry, including the group and each per-file IU;
		// only the one whose id equals iuID is flagged as exposed, and the group flag comes from
		// the group type property.
		for(IInstallableUnit iu : metadataRepository.query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet()){
			InstallableUnitID iuInfo = new InstallableUnitID();
			iuInfo.setExposed(iu.getId().equals(iuID));
			iuInfo.setGroup("true".equals(iu.getProperty(MetadataFactory.InstallableUnitDescription.PROP_TYPE_GROUP)));
			iuInfo.setId(iu.getId());
			iuInfo.setLabel(IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME,locale));
			iuInfo.setVersion(new org.osgi.framework.Version(iu.getVersion().toString()));
			allIUs.add(iuInfo);
		}
		
		InstallableUnitIDs ids = new InstallableUnitIDs();
		ids.setIUs(allIUs);
		//serialize the IUs
		Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(targetDir, "imported-ius.xml.gz"))), "UTF-8");
		try {
			DeliveryMarshaller.getInstance().marshalToUTF8Writer(ids, out);
		} finally {
			out.close();
		}
		
		//save the third party version descriptor
		DeliveryMarshaller.getInstance().marshalToFile(toPackage, new File(targetDir, "third-party.xml"));
		
		return Status.OK_STATUS;
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", new StringBuilder().append("Unable to package ").append(toPackage.getTitle()).toString(), e);
		}
	}

	/**
	 * Adds one artifact and one IU for a single archive and records the group's requirement on
	 * that IU; progress is counted in bytes, because the archive is read through a stream that
	 * reports to the monitor.
	 */
	private void packageBinaryFile(BinaryContentsFile file, Set<IRequirement> requirements, IMetadataRepository metadataRepository, IArtifactRepository artifactRepository, SubMonitor monitor) throws Exception {
		long len = file.getFile().length();
		
		monitor.beginTask("Processing file", (int)len);
		
		FileUploadRequest.ProgressReportingInputStream transMonitor = new FileUploadRequest.ProgressReportingInputStream(new BufferedInputStream(new FileInputStream(file.getFile())), monitor);
		
		//prepare the IU
		
		try {
			//generate a separate IU and artifact for this file
			String fileIuId = new StringBuilder().append(iuID).append(".").append(file.getTargetsIUSuffix()).toString();
			// The archive's OSGi filter is placed on both the IU and the group's requirement, so
			// the file IU applies only where the filter matches.
			String iuFilter = file.getTargetsOSGiFilter();
			ArtifactKey key = new ArtifactKey("binary", fileIuId, iuVersion);

			ArtifactDescriptor ad = new ArtifactDescriptor(key);
			// Both sizes are taken from the source archive's length on disk.
			ad.setProperty(IArtifactDescriptor.ARTIFACT_SIZE, Long.toString(len));
			ad.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, Long.toString(len));

			MetadataFactory.InstallableUnitDescription iuDescription = new MetadataFactory.InstallableUnitDescription();
			iuDescription.setId(fileIuId);
			iuDescription.setVersion(iuVersion);
			iuDescription.setProperty(IInstallableUnit.PROP_NAME, new StringBuilder().append(toPackage.getTitle()).append(" (").append(file.getTargetsAsString()).append(")").toString());
			
			iuDescription.setCapabilities(new IProvidedCapability[]{
					MetadataFactory.createProvidedCapability(
							IInstallableUnit.NAMESPACE_IU_ID,
							fileIuId,
							iuVersion
						)
			});
			iuDescription.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(
					fileIuId,
					new VersionRange(Version.emptyVersion, true, iuVersion, false),
					0,
					null));
			iuDescription.setSingleton(true);
			iuDescription.setFilter(iuFilter);
			iuDescription.setArtifacts(new IArtifactKey[]{key});
			iuDescription.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.osgi", Version.createOSGi(1, 0, 0)));

			Map<String, String> touchpointInstructions = new HashMap<String, String>();
			
			// The artifact is marked as zipped, which is why tar inputs are converted to zip
			// before they are stored.
			touchpointInstructions.put("zipped", "true");

			Set<String> executablePaths = new TreeSet<String>();

			//prepare the artifact
			OutputStream out = artifactRepository.getOutputStream(ad);
			try {
				String fileName = file.getFilename().toLowerCase();
				// The name is compared in lower case: .zip is copied unchanged, .tar is converted,
				// and any other name, such as lib.tar.gz or lib.tgz, is treated as a
				// gzip-compressed tar.
				if(fileName.endsWith(".zip")){
					//we can simply copy the stream
					StreamServices.copy(transMonitor, out);
				}else if(fileName.endsWith(".tar")){
					//uncompressed tar, need to repackage it
					repackageTarToZip(transMonitor, out, executablePaths);
				}else{
					//compressed tar, need to unpack and re-pack
					repackageTarToZip(
							new GZIPInputStream(transMonitor),
							out,
							executablePaths
						);
				}
			} finally {
				out.close();
			}
			// Only tar inputs fill executablePaths; zip archives are copied without being read, so
			// they never get chmod instructions.
			if(executablePaths.size() > 0){
				//add chmod configure instructions for all files that need to be chmoded
				StringBuffer config = new StringBuffer();
				for(String path : executablePaths){
					// Each path gives one instruction, for example bin/run yields
					// chmod(targetDir:@artifact,targetFile:bin/run, permissions:755); and the
					// instructions are joined into one configure entry.
					config.append(
							new StringBuilder()
							.append("chmod(targetDir:@artifact,targetFile:")
							.append(path)
							.append(", permissions:755);")
							.toString()
					);
				}
				touchpointInstructions.put("configure", config.toString());
			}
			
			iuDescription.addTouchpointData(MetadataFactory.createTouchpointData(touchpointInstructions));
			
			// The range [v, v] pins the group to this exact version of the file IU; the
			// requirement carries the archive's filter and is neither optional nor multiple, but
			// greedy.
			requirements.add(
					MetadataFactory.createRequirement(
							IInstallableUnit.NAMESPACE_IU_ID,
							fileIuId,
							new VersionRange(iuVersion, true, iuVersion, true),
							iuFilter,
							false,
							false,
							true
				));
			IInstallableUnit fileIU = MetadataFactory.createInstallableUnit(iuDescription);
			metadataRepository.addInstallableUnits(Collections.singleton(fileIU));
		} finally {
			// The archive's input stream is closed whatever happened, including when the GZIP
			// header check fails.
			transMonitor.close();
		}
	}
	
	/**
	 * Copies each non-directory tar entry into a zip written to outputStream and collects the
	 * paths of owner-executable entries; the zip is finished but outputStream stays open for the
	 * caller to close.
	 */
	private void repackageTarToZip(InputStream inputStream, OutputStream outputStream, Set<String> executablePaths) throws Exception{
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream, 1048576));
		TarInputStream in = new TarInputStream(inputStream);
		TarEntry entry;
		// A single 1 MiB buffer is reused for every entry's copy.
		byte[] buffer = new byte[1048576];
		while((entry = in.getNextEntry()) != null){
			// file type 53 ('5') marks a directory entry, which is skipped
			String entryPath = entry.getFileType() != 53 ? entry.getName() : null;
			
			if(entryPath != null){
				// A leading slash and then a leading ./ are removed so that zip paths are
				// relative; for example, /bin/tool, ./bin/tool and /./bin/tool all become
				// bin/tool.
				if(entryPath.startsWith("/")){
					entryPath = entryPath.substring(1);
				}
				if(entryPath.startsWith("./")){
					entryPath = entryPath.substring(2);
				}
				// 64 is octal 0100, the owner-execute bit of the tar mode, so mode 0755 sets it
				// and 0644 does not.
				if((entry.getMode() & 64) == 64){
					//store the list of executable files that need permissions updating
					executablePaths.add(entryPath);
				}
				ZipEntry zipEntry = new ZipEntry(entryPath);
				out.putNextEntry(zipEntry);
				try{
					// Copies the data of the current tar entry; closeEntry runs even when the copy
					// fails.
					StreamServices.copy(in, out, buffer);
				}finally{
					out.closeEntry();
				}
			}
		}
		// finish writes the zip's central directory without closing the artifact stream, and flush
		// pushes out whatever remains in the 1 MiB output buffer.
		out.finish();
		out.flush();
	}
	
	/**
	 * Both repositories are created compressed; the artifact repository also gets the
	 * publishPackFilesAsSiblings property.
	 */
	private Map<String, String> getArtifactRepoProperties() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put(IRepository.PROP_COMPRESSED, "true");
		p.put("publishPackFilesAsSiblings", "true");
		return p;
	}
	
	private Map<String, String> getMetadataRepoProperties() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put(IRepository.PROP_COMPRESSED, "true");
		return p;
	}
}

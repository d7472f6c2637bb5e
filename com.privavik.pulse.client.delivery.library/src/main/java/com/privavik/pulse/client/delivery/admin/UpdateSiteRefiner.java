/*
 * Brings a p2 artifact repository's recorded sizes and MD5 in line with the files on disk, and
 * replaces metadata units marked as partial with complete units built from their bundle file.
 * fixFileMeta walks every artifact descriptor, measures its file and rewrites the size and MD5
 * properties only when a stored value differs or the MD5 is absent. resolvePartialIUs queries the
 * metadata repository for partial units, builds a bundle unit from each one's first artifact,
 * merges the two descriptions and swaps the old unit for the new one. The two methods share only
 * the repositories passed to the constructor and can be called in either order.
 */
package com.privavik.pulse.client.delivery.admin;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.PublisherUtil;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class UpdateSiteRefiner {

	private final IMetadataRepository metadataRepository;
	private final IFileArtifactRepository artifactRepository;

	
	
	public UpdateSiteRefiner(IMetadataRepository metadataRepository, IFileArtifactRepository artifactRepository) {
		this.metadataRepository = metadataRepository;
		this.artifactRepository = artifactRepository;
	}

	
	
	public void fixFileMeta() {
		int count = 0;
		
		// One 1 MiB buffer is allocated per run and reused by calculateMD5 for every artifact.
		byte[] buf = new byte[1024*1024];
		Set<IArtifactDescriptor> descriptors = artifactRepository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS, new NullProgressMonitor()).toSet();
		for (IArtifactDescriptor descr : descriptors) {
			File artifactFile = artifactRepository.getArtifactFile(descr);

			// Both sizes start as the on-disk length; the artifact size differs only when zipped
			// content yields a positive sum of uncompressed entry sizes.
			long calculatedDownloadSize = artifactFile.length();
			long calculatedArtifactSize = artifactFile.length();
			if (isZippedContent (descr)) {
				calculatedArtifactSize = calculateArtifactSize(artifactFile, calculatedArtifactSize);
			}
			
			// A missing or blank property reads as 0, so it never matches a non-empty file and
			// that descriptor gets rewritten.
			long downloadSize = getValue(descr, "download.size");
			long artifactSize = getValue(descr, "artifact.size");
			
			// For example, a stored download.size of 0 against a 4096-byte file, or any descriptor
			// without download.md5, triggers an MD5 pass and a rewrite.
			if (downloadSize != calculatedDownloadSize
					|| artifactSize != calculatedArtifactSize
					|| descr.getProperty("download.md5") == null) {
				
				String md5 = calculateMD5(artifactFile, buf);
				
				// A SimpleArtifactRepository is edited in place and saved after each changed
				// descriptor.
				if (artifactRepository instanceof SimpleArtifactRepository) {
					SimpleArtifactRepository sar = (SimpleArtifactRepository) artifactRepository;
					ArtifactDescriptor artifactDescriptor = (ArtifactDescriptor) descr;
					artifactDescriptor.setProperty("download.size", String.valueOf(calculatedDownloadSize));
					artifactDescriptor.setProperty("artifact.size", String.valueOf(calculatedArtifactSize));
					artifactDescriptor.setProperty("download.md5", md5);
					sar.save();
				} else {
					// Other repositories get the descriptor removed and re-added while the file
					// sits under a temporary name; the finally block moves it back whether or not
					// the re-add throws.
					File lockFile = createLocalTempFile(artifactFile);
					artifactFile.renameTo(lockFile);
					try {
						artifactRepository.removeDescriptor(descr);
						ArtifactDescriptor artifactDescriptor = (ArtifactDescriptor) descr;
						artifactDescriptor.setProperty("download.size", String.valueOf(calculatedDownloadSize));
						artifactDescriptor.setProperty("artifact.size", String.valueOf(calculatedArtifactSize));
						artifactDescriptor.setProperty("download.md5", md5);
						artifactRepository.addDescriptor(descr);
					} finally {
						lockFile.renameTo(artifactFile);
					}
				}
				
				// Counts rewritten descriptors, not units examined.
				count++;
			}
		}


		Logger.getLogger(getClass().getName()).info("Fixed metadata for " + count + " installable units.");
	}



	/**
	 * Streams the file through the shared buffer and returns the digest as 32 lowercase hex
	 * characters; returns null for a null file or after logging any exception.
	 */
	private String calculateMD5(File artifactFile, byte[] buf) {
		try {
			if (artifactFile == null) {
				return null;
			}
		
			MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			FileInputStream fis = new FileInputStream(artifactFile);
			try {
				int read = -1;
				do {
					read = fis.read(buf);
					if (read >= 0) {
						md.update(buf, 0, read);
					}
				} while (read >= 0);
			} finally {
				fis.close();
			}

			byte digest[] = md.digest();
			
			StringBuffer str = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Pads single-digit bytes, e.g. 0x0a becomes "0a" rather than "a", so every byte
				// takes exactly two characters.
				if ((digest[i] & 0xff) < 16) {
					str.append('0');
				}
				String hex = Integer.toHexString(digest[i] & 0xff);
				str.append(hex);
			}
			
			return str.toString();
			
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to calculate MD5 of " + artifactFile, e);
		}
		return null;
	}



	/**
	 * Sums the uncompressed size of each zip entry, e.g. entries of 100 and 250 bytes give 350; if
	 * the sum is not positive or the file cannot be read as a zip, the fallback passed in is
	 * returned.
	 */
	private long calculateArtifactSize(File artifactFile, long calculatedArtifactSize) {
		try {
			long total = 0;
			ZipFile zip = new ZipFile(artifactFile);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					total += entries.nextElement().getSize();
				}
				if (total > 0) {
					return total;
				}
			} finally {
				zip.close();
			}
		} catch (Throwable t) {
		}
		return calculatedArtifactSize;
	}



	/**
	 * A non-numeric value makes Long.parseLong throw NumberFormatException, which leaves
	 * fixFileMeta for the current and remaining descriptors.
	 */
	private long getValue(IArtifactDescriptor descr, String key) {
		String v = descr.getProperty(key);
		if (v == null || v.trim().length() == 0) {
			return 0;
		}
		return Long.parseLong(v);
	}



	/**
	 * Builds a sibling name such as "a.jar_4821" from the last four digits of the millisecond
	 * clock, retrying until no file of that name exists.
	 */
	private File createLocalTempFile(File artifactFile) {
		File dir = artifactFile.getParentFile();
		File f = null;
		do {
			f = new File(dir, artifactFile.getName() + "_" + (System.currentTimeMillis() % 10000));
		} while (f.exists());
		
		return f;
	}

	
	
	/**
	 * Only the exact content type "application/zip" counts as zipped.
	 */
	private boolean isZippedContent(IArtifactDescriptor descr) {
		return "application/zip".equals(descr.getProperty("download.contentType"));
	}

	
	
	/**
	 * Partial units are collected into an array before any change, so removing and adding units
	 * inside the loop does not affect which units are visited.
	 */
	public void resolvePartialIUs() {
		IQueryResult<IInstallableUnit> result = metadataRepository.query(QueryUtil.createIUPropertyQuery("org.eclipse.equinox.p2.partial.iu", "true"), new NullProgressMonitor());
		IInstallableUnit[] units = result.toArray(IInstallableUnit.class);
		if (units.length == 0) {
			return;
		}
		
		Logger logger = Logger.getLogger(getClass().getName());
		logger.log(Level.INFO, "Resolving [" + units.length + "] partial installable units");
		
		for (IInstallableUnit partialUnit : units) {
			Collection<IArtifactKey> artifacts = partialUnit.getArtifacts();
			if (artifacts == null || artifacts.size() == 0) {
				continue;
			}
			// Only the first artifact key is used to locate the bundle file.
			IArtifactKey key = artifacts.iterator().next();
			if (key == null) {
				continue;
			}
			
			File artifactFile = artifactRepository.getArtifactFile(key);
			if (artifactFile == null) {
				logger.severe("Could not find file for artifact " + key);
				continue;
			}
			
			// Reads the bundle file to produce the unit whose id, capabilities, requirements,
			// singleton flag and touchpoint type the new unit takes.
			IInstallableUnit bundleUnit = PublisherUtil.createBundleIU(key, artifactFile);
			if (bundleUnit == null) {
				logger.severe("Could not resolve partial IU " + partialUnit);
				continue;
			}
			
			InstallableUnitDescription iuDescription = new InstallableUnitDescription();
			
			Collection<ITouchpointData> touchpointData = partialUnit.getTouchpointData();
			// Bundle instructions are put after the partial unit's, so on a shared key the
			// bundle's instruction wins.
			Map<String, ITouchpointInstruction> touchpointInstructions = new HashMap<String, ITouchpointInstruction>();
			for (ITouchpointData tpd : touchpointData) {
				touchpointInstructions.putAll(tpd.getInstructions());
			}
			Collection<ITouchpointData> bundleTouchpointData = bundleUnit.getTouchpointData();
			for (ITouchpointData tpd : bundleTouchpointData) {
				touchpointInstructions.putAll(tpd.getInstructions());
			}
			
			// All merged instructions go into a single touchpoint data entry.
			iuDescription.addTouchpointData(MetadataFactory.createTouchpointData(touchpointInstructions));
			
			iuDescription.setArtifacts(partialUnit.getArtifacts().toArray(new ArtifactKey[partialUnit.getArtifacts().size()]));
			Collection<IProvidedCapability> pcaps = bundleUnit.getProvidedCapabilities();
			iuDescription.setCapabilities(pcaps.toArray(new IProvidedCapability[pcaps.size()]));
			iuDescription.setCopyright(partialUnit.getCopyright());
			iuDescription.setFilter(partialUnit.getFilter());
			// The id comes from the bundle unit while the version, further down, comes from the
			// partial unit.
			iuDescription.setId(bundleUnit.getId());
			iuDescription.setLicenses(partialUnit.getLicenses().toArray(new ILicense[partialUnit.getLicenses().size()]));

			Map<String, String> p = partialUnit.getProperties();
			for (Object name : p.keySet()) {
				// Dropping the partial marker keeps the new unit out of later partial-unit
				// queries.
				if ("org.eclipse.equinox.p2.partial.iu".equals(name)) {
					continue;
				}
				iuDescription.setProperty((String)name, p.get(name));
			}

			// Bundle properties are set last and override partial properties with the same name.
			Map<String, String> bp = bundleUnit.getProperties();
			for (Object name : bp.keySet()) {
				iuDescription.setProperty((String)name, bp.get(name));
			}
			
			Collection<IRequirement> requirements = bundleUnit.getRequirements();
			iuDescription.setRequirements(requirements.toArray(new IRequirement[requirements.size()]));
			
			iuDescription.setSingleton(bundleUnit.isSingleton());
			iuDescription.setTouchpointType(bundleUnit.getTouchpointType());
			iuDescription.setUpdateDescriptor(partialUnit.getUpdateDescriptor());
			iuDescription.setVersion(partialUnit.getVersion());
			
			IInstallableUnit newUnit = MetadataFactory.createInstallableUnit(iuDescription);
			// Each partial unit is removed before its replacement is added.
			metadataRepository.removeInstallableUnits(Collections.singleton(partialUnit));
			metadataRepository.addInstallableUnits(Collections.singleton(newUnit));
		}
		
	}

}

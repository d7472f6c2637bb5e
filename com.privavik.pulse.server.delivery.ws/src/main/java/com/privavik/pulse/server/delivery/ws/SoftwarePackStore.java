package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.server.delivery.internal.DeliveryServerApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.osgi.framework.Version;

/**
 * The software packs installed on the server, in the unversioned folders of the MetaStore that the
 * consoles sync: "packs/ID/software-pack.xml" (the pack with its versions), each version's files
 * under "packs/ID/VERSION/" (e.g. extensions/admin-console/installer.xml, the definition of its
 * create-package wizard, and its software), and per family "families/FAMILY/software-pack-family.xml"
 * with the packs whose newest version belongs to it.
 * <p>
 * A pack file is a zip: "software-pack.xml" is the pack (id, kind) with the one version the file
 * brings; every other entry is a file of that version.
 */
class SoftwarePackStore {

	static final String PACK_FILE = "software-pack.xml"; //$NON-NLS-1$
	static final String FAMILY_FILE = "software-pack-family.xml"; //$NON-NLS-1$

	/**
	 * A pack file or a change that the store refuses, with the reason for the user.
	 */
	static class PackRefusedException extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		PackRefusedException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final MetaStore store;

	SoftwarePackStore(MetaStore store) {
		this.store = store;
	}

	/**
	 * Installs the version that a pack file brings.
	 *
	 * @param packId the pack the file is expected to hold; null takes the file's
	 * @param overwrite whether a version already installed is replaced
	 * @return the pack as installed, with all its versions
	 */
	SoftwarePack install(File packFile, String packId, boolean overwrite) throws IOException, PackRefusedException {
		String name = packId == null ? packFile.getName() : packId;
		try (ZipFile zip = new ZipFile(packFile)) {
			ZipEntry descriptor = zip.getEntry(PACK_FILE);
			if (descriptor == null)
				throw new PackRefusedException(0, "The file for " + name + " is not a software pack: it has no " + PACK_FILE); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwarePack brought;
			try (InputStream in = zip.getInputStream(descriptor)) {
				brought = DeliveryMarshaller.getInstance().unmarshalFromInputStream(SoftwarePack.class, in, false);
			} catch (DeliverySerializationException e) {
				throw new PackRefusedException(0, "The file for " + name + " is not a software pack: " + PACK_FILE + " cannot be read"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (brought.getId() == null || brought.getVersions() == null || brought.getVersions().size() != 1
					|| brought.getVersions().first().getVersion() == null)
				throw new PackRefusedException(0, "The file for " + name + " is not a software pack: it must name its pack and bring one version"); //$NON-NLS-1$ //$NON-NLS-2$
			if (packId != null && !packId.equals(brought.getId()))
				throw new PackRefusedException(0, "The file for " + packId + " holds the pack " + brought.getId()); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwarePackVersion version = brought.getVersions().first();
			if (!isName(brought.getId()) || (version.getFamily() != null && !isName(version.getFamily())))
				throw new PackRefusedException(0, "The file for " + name + " is not a software pack: its pack or family is no plain name"); //$NON-NLS-1$ //$NON-NLS-2$
			synchronized (store) {
				SoftwarePack pack = store.readObject(packPath(brought.getId()), SoftwarePack.class);
				String previousFamily = pack == null || pack.getLatestVersion() == null ? null : pack.getLatestVersion().getFamily();
				if (pack == null) {
					pack = brought;
				} else {
					SoftwarePackVersion installed = find(pack, version.getVersion());
					if (installed != null && !overwrite)
						throw new PackRefusedException(0, "Version " + version.getVersion() + " of " + pack.getId() + " is already installed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (installed != null)
						pack.getVersions().remove(installed);
					pack.getVersions().add(version);
					pack.setKind(brought.getKind());
				}
				File folder = store.getFile(versionPath(pack.getId(), String.valueOf(version.getVersion())));
				folder.getParentFile().mkdirs();
				File staging = Files.createTempDirectory(folder.getParentFile().toPath(), folder.getName()).toFile();
				try {
					extract(zip, staging);
				} catch (IOException | PackRefusedException e) {
					DeliveryServerApplication.deleteFile(staging);
					throw e;
				}
				DeliveryServerApplication.deleteFile(folder);
				Files.move(staging.toPath(), folder.toPath());
				store.writeObject(packPath(pack.getId()), pack);
				writeFamily(version.getFamily());
				if (previousFamily != null && !previousFamily.equals(version.getFamily()))
					writeFamily(previousFamily);
				return pack;
			}
		} catch (ZipException e) {
			throw new PackRefusedException(0, "The file for " + name + " is not a software pack: it is no zip archive"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Uninstalls one version of a pack, and the pack with its last version.
	 *
	 * @throws PackRefusedException with the code given, when a delivery package is based on the
	 *             version; with 0 when there is no such version
	 */
	void deleteVersion(String packId, Version version, int inUseCode) throws IOException, PackRefusedException {
		synchronized (store) {
			SoftwarePack pack = packId == null ? null : store.readObject(packPath(packId), SoftwarePack.class);
			SoftwarePackVersion installed = pack == null || version == null ? null : find(pack, version);
			if (installed == null)
				throw new PackRefusedException(0, "Version " + version + " of pack " + packId + " is not installed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			List<String> users = packagesUsing(store, packId, version, pack.getVersions().size());
			if (!users.isEmpty())
				throw new PackRefusedException(inUseCode, "Version " + version + " of " + title(pack) + " is used by " + String.join(", ", users)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			pack.getVersions().remove(installed);
			DeliveryServerApplication.deleteFile(store.getFile(versionPath(packId, String.valueOf(version))));
			if (pack.getVersions().isEmpty()) {
				store.removeFile(packPath(packId));
				store.getFile("packs/" + packId).delete(); //$NON-NLS-1$
			} else {
				store.writeObject(packPath(packId), pack);
			}
			writeFamily(installed.getFamily());
			if (pack.getLatestVersion() != null && pack.getLatestVersion().getFamily() != null
					&& !pack.getLatestVersion().getFamily().equals(installed.getFamily()))
				writeFamily(pack.getLatestVersion().getFamily());
		}
	}

	/**
	 * The titles of the delivery packages based on a version of a pack or library: those that name
	 * it, and those that name no version while it is the only one; as a pack they refer to or as
	 * the source of units or software they include.
	 */
	static List<String> packagesUsing(MetaStore store, String id, Version version, int versionCount) throws IOException {
		List<String> result = new ArrayList<String>();
		File[] folders = store.getFile(MetaAreaObjects.PACKAGES).listFiles();
		for (File folder : folders == null ? new File[0] : folders) {
			DeliveryPackage deliveryPackage = store.readObject(MetaAreaObjects.PACKAGES + "/" + folder.getName() + "/" + MetaAreaObjects.PACKAGE, //$NON-NLS-1$ //$NON-NLS-2$
					DeliveryPackage.class);
			if (deliveryPackage == null || deliveryPackage.isDeleted())
				continue;
			boolean used = false;
			for (DeliveryPackageReferencedPack reference : MetaAreaObjects.getPacks(deliveryPackage))
				used |= id.equals(reference.getId()) && uses(reference, version, versionCount);
			for (DeliveryPackageIncludeExposedIU iu : deliveryPackage.getIncludedIUs() == null
					? new TreeSet<DeliveryPackageIncludeExposedIU>() : deliveryPackage.getIncludedIUs())
				used |= id.equals(iu.getReference()) && uses(iu.getReferenceVersion(), version, versionCount);
			for (DeliveryPackageIncludeExposedSoftware software : deliveryPackage.getIncludedSoftware() == null
					? new TreeSet<DeliveryPackageIncludeExposedSoftware>() : deliveryPackage.getIncludedSoftware())
				used |= id.equals(software.getReference()) && uses(software.getReferenceVersion(), version, versionCount);
			if (used)
				result.add(MetaAreaObjects.getTitle(deliveryPackage));
		}
		return result;
	}

	private static boolean uses(String referenceVersion, Version version, int versionCount) {
		return referenceVersion == null ? versionCount == 1 : Version.parseVersion(referenceVersion).equals(version);
	}

	private static boolean uses(DeliveryPackageReferencedPack reference, Version version, int versionCount) {
		SortedSet<IDValue> versions = reference.getVersions() == null ? null : reference.getVersions().getVersions();
		if (versions == null || versions.isEmpty())
			return versionCount == 1;
		for (IDValue v : versions) {
			if (v.getId() != null && Version.parseVersion(v.getId()).equals(version))
				return true;
		}
		return false;
	}

	/**
	 * Rewrites the family's file with the packs whose newest version belongs to it; removes it when
	 * none does.
	 */
	private void writeFamily(String familyId) throws IOException {
		if (familyId == null)
			return;
		SortedSet<SoftwarePack> packs = new TreeSet<SoftwarePack>();
		File[] folders = store.getFile("packs").listFiles(); //$NON-NLS-1$
		for (File folder : folders == null ? new File[0] : folders) {
			SoftwarePack pack = store.readObject(packPath(folder.getName()), SoftwarePack.class);
			if (pack != null && pack.getLatestVersion() != null && familyId.equals(pack.getLatestVersion().getFamily()))
				packs.add(pack);
		}
		String path = "families/" + familyId + "/" + FAMILY_FILE; //$NON-NLS-1$ //$NON-NLS-2$
		if (packs.isEmpty()) {
			store.removeFile(path);
			store.getFile("families/" + familyId).delete(); //$NON-NLS-1$
			return;
		}
		SoftwarePackFamily family = new SoftwarePackFamily();
		family.setId(familyId);
		family.setPacks(packs);
		store.writeObject(path, family);
	}

	static SoftwarePackVersion find(SoftwarePack pack, Version version) {
		for (SoftwarePackVersion v : pack.getVersions()) {
			if (version.equals(v.getVersion()))
				return v;
		}
		return null;
	}

	private static boolean isName(String name) {
		return !name.isEmpty() && !".".equals(name) && !"..".equals(name) && name.indexOf('/') < 0 && name.indexOf('\\') < 0; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String title(SoftwarePack pack) {
		return pack.getBranding() != null && pack.getBranding().getTitle() != null ? pack.getBranding().getTitle() : pack.getId();
	}

	static String packPath(String packId) {
		return "packs/" + packId + "/" + PACK_FILE; //$NON-NLS-1$ //$NON-NLS-2$
	}

	static String versionPath(String packId, String version) {
		return "packs/" + packId + "/" + version; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes the entries of the zip but the pack's descriptor into the folder; an entry that would
	 * land outside of it is refused.
	 */
	private static void extract(ZipFile zip, File folder) throws IOException, PackRefusedException {
		String root = folder.getCanonicalPath() + File.separator;
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory() || PACK_FILE.equals(entry.getName()))
				continue;
			File target = extractTarget(entry, folder, root);
			if (target == null)
				throw new PackRefusedException(0, "The pack file's entry " + entry.getName() + " lies outside the pack"); //$NON-NLS-1$ //$NON-NLS-2$
			try (InputStream in = zip.getInputStream(entry)) {
				Files.copy(in, target.toPath());
			}
		}
	}

	/**
	 * The file of the folder that a zip entry extracts to, with its parent folders made; null when
	 * it would land outside of the folder.
	 *
	 * @param root the folder's canonical path and a separator
	 */
	static File extractTarget(ZipEntry entry, File folder, String root) throws IOException {
		File target = new File(folder, entry.getName());
		if (!target.getCanonicalPath().startsWith(root))
			return null;
		target.getParentFile().mkdirs();
		return target;
	}
}

package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.server.delivery.common.EventsService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The server's data that the consoles keep a copy of, under the data folder
 * ({@link SyncMetaAreaHandler#DATA_DIR}); the sync (metavc/sync) ships it. Paths are relative to
 * the data folder, with "/".
 * <ul>
 * <li>The versioned meta area, "metavc/": one folder per object ({@code metavc/<kind>/<id>/}, e.g.
 * {@code metavc/packages/<id>/package.xml}), with its {@code history.xml} (a
 * {@link History}: each commit's version, user, time, comment and whether it was promoted). Every
 * commit makes a new version of the whole object folder: "0.1", "0.2" ... until the first
 * promotion, which makes "1.0"; then "1.1" ... and "2.0" at the next promotion. Each version's files
 * are kept under {@code metavc-versions/<folder>/<version>/}; the area's version and each file's
 * version are kept in {@code metavc-versions/structure.xml}.</li>
 * <li>The unversioned server-owned folders {@link #SERVER_FOLDERS} (system-config, licenses,
 * metrics, packs, families, promotions, delegation, group-users): the sync ships every file under
 * them, except under a folder named "private" (e.g. system-config/private), where content that the
 * consoles don't read belongs.</li>
 * </ul>
 * The API for handlers (all methods are synchronized on the store; hold its lock to read and write
 * as one step):
 * <ul>
 * <li>{@link #getInstance()}: the store of the data folder.</li>
 * <li>{@link #commitObject(String, String, Object, String, String)}: writes one model object (its
 * XML) into a versioned folder as a new version with a history entry, e.g.
 * {@code commitObject("metavc/libraries/" + id, "third-party-library.xml", library, user, "Imported")};
 * {@link #commit(String, Map, Set, String, String, boolean)} writes and removes several files of the
 * folder at once, or promotes.</li>
 * <li>{@link #revert(String, String, String)}, {@link #read(String, String, String)} (a versioned
 * file at a version), {@link #getHistory(String)}.</li>
 * <li>{@link #writeObject(String, Object)}, {@link #writeFile(String, byte[])},
 * {@link #readObject(String, Class)}, {@link #removeFile(String)}, {@link #getFile(String)}: the
 * unversioned files, e.g. {@code writeObject("packs/" + id + "/software-pack.xml", pack)}.</li>
 * <li>{@link #publishSync(String)}: after a change, tells the consoles to sync (a SyncEvent through
 * EventsService). No write publishes on its own; a handler publishes once for all it changed, with
 * the originatorID of the request where it has one, else null.</li>
 * </ul>
 */
public class MetaStore {

	public static final String META_AREA = "metavc"; //$NON-NLS-1$
	public static final String HISTORY = "history.xml"; //$NON-NLS-1$
	/** The unversioned folders whose files the consoles read */
	public static final String[] SERVER_FOLDERS = { "system-config", "licenses", "metrics", "packs", "families", "promotions", "delegation", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"group-users" }; //$NON-NLS-1$
	private static final String PRIVATE = "private"; //$NON-NLS-1$
	private static final String VERSIONS = "metavc-versions"; //$NON-NLS-1$
	private static final String STRUCTURE = "structure.xml"; //$NON-NLS-1$
	/** The objects a new meta area starts with (folder, file): the default policies and the configuration naming them */
	private static final String[][] DEFAULTS = { { "metavc/system-configuration", "system-configuration.xml" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "metavc/policies/access/access-policy-default", "access-policy.xml" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "metavc/policies/security/security-policy-default", "security-policy.xml" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "metavc/policies/environmental/environmental-policy-default", "environmental-policy.xml" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "metavc/policies/delegation/delegation-policy-default", "delegation-policy.xml" } }; //$NON-NLS-1$ //$NON-NLS-2$

	private static MetaStore instance;

	private final File data;
	private DirectoryStructure structure;
	/** The versions of the unversioned files by path: the file's time and length, its version */
	private final Map<String, String[]> checksums = new HashMap<String, String[]>();

	MetaStore(File data) {
		this.data = data;
	}

	/**
	 * The store of the data folder that the server runs on. An empty meta area gets the default
	 * policies and the system configuration that names them, promoted, as the consoles need them to
	 * create packages.
	 */
	public static synchronized MetaStore getInstance() {
		File data = getDataFolder();
		if (instance == null || !instance.data.equals(data)) {
			instance = new MetaStore(data);
			if (!instance.getFile(META_AREA).exists()) {
				try {
					for (String[] object : DEFAULTS) {
						InputStream in = MetaStore.class.getResourceAsStream("meta-defaults/" + object[1]); //$NON-NLS-1$
						try {
							instance.commit(object[0], Collections.singletonMap(object[1], in.readAllBytes()), Collections.<String> emptySet(), "system", //$NON-NLS-1$
									"Default", true); //$NON-NLS-1$
						} finally {
							in.close();
						}
					}
				} catch (IOException e) {
					throw new IllegalStateException("Could not create the meta area in " + data, e); //$NON-NLS-1$
				}
			}
		}
		return instance;
	}

	/**
	 * The data folder that the server runs on, for its files outside of the store.
	 */
	static File getDataFolder() {
		return new File(System.getProperty(SyncMetaAreaHandler.DATA_DIR, ".")); //$NON-NLS-1$
	}

	// ---- the versioned meta area

	/**
	 * The meta area's version: a count of its changes, "0" before the first.
	 */
	public synchronized String getAreaVersion() {
		return getStructure().getVersion();
	}

	/**
	 * The version of a file of the meta area (path from the data folder); null when it has none.
	 */
	public synchronized String getFileVersion(String path) {
		for (VCFile file : getStructure().getFiles()) {
			if (file.getPath().equals(path))
				return file.getVersion();
		}
		return null;
	}

	/**
	 * The commits of a versioned folder (e.g. "metavc/packages/ID"); null before its first commit.
	 */
	public synchronized History getHistory(String folder) throws IOException {
		File file = getFile(folder + "/" + HISTORY); //$NON-NLS-1$
		return file.isFile() ? unmarshal(History.class, file) : null;
	}

	/**
	 * Writes the object's XML as the file of the versioned folder, as a new version.
	 * 
	 * @return the new version
	 */
	public synchronized String commitObject(String folder, String fileName, Object object, String user, String comment) throws IOException {
		return commit(folder, Collections.singletonMap(fileName, marshal(object)), Collections.<String> emptySet(), user, comment, false);
	}

	/**
	 * Makes a new version of a versioned folder: writes and removes the given files (paths in the
	 * folder) and adds the commit to its history; with promote the version is the next major one
	 * and counts as promoted.
	 * 
	 * @return the new version
	 */
	public synchronized String commit(String folder, Map<String, byte[]> write, Set<String> remove, String user, String comment, boolean promote)
			throws IOException {
		checkVersioned(folder);
		File dir = getFile(folder);
		for (Map.Entry<String, byte[]> file : write.entrySet())
			store(new File(dir, checkInFolder(file.getKey())), file.getValue());
		for (String path : remove)
			new File(dir, checkInFolder(path)).delete();
		return newVersion(folder, user, comment, promote);
	}

	/**
	 * Makes the content of an earlier version of the folder its newest version.
	 * 
	 * @return the new version
	 */
	public synchronized String revert(String folder, String version, String user) throws IOException {
		checkVersioned(folder);
		File old = versionDir(folder, version);
		if (!old.isDirectory())
			throw new IOException(folder + " has no version " + version); //$NON-NLS-1$
		File dir = getFile(folder);
		SortedMap<String, File> current = new TreeMap<String, File>();
		list(dir, "", current, false); //$NON-NLS-1$
		for (Map.Entry<String, File> file : current.entrySet()) {
			if (!HISTORY.equals(file.getKey()))
				file.getValue().delete();
		}
		SortedMap<String, File> kept = new TreeMap<String, File>();
		list(old, "", kept, false); //$NON-NLS-1$
		for (Map.Entry<String, File> file : kept.entrySet())
			store(new File(dir, file.getKey()), Files.readAllBytes(file.getValue().toPath()));
		return newVersion(folder, user, "Restored version " + version, false); //$NON-NLS-1$
	}

	/**
	 * A file of a versioned folder at a version (null: the current one); null when there is none.
	 */
	public synchronized byte[] read(String folder, String fileName, String version) throws IOException {
		checkVersioned(folder);
		File file = new File(version == null ? getFile(folder) : versionDir(folder, version), checkInFolder(fileName));
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private String newVersion(String folder, String user, String comment, boolean promote) throws IOException {
		History history = getHistory(folder);
		if (history == null)
			history = new History();
		if (history.getVersions() == null)
			history.setVersions(new TreeSet<Commit>());
		Commit latest = history.getLatestCommit();
		int major = 0, minor = 0;
		if (latest != null) {
			String[] parts = latest.getVersion().split("\\."); //$NON-NLS-1$
			major = Integer.parseInt(parts[0]);
			minor = Integer.parseInt(parts[1]);
		}
		Commit commit = new Commit();
		commit.setVersion(promote ? (major + 1) + ".0" : major + "." + (minor + 1)); //$NON-NLS-1$ //$NON-NLS-2$
		commit.setUserId(user);
		commit.setComment(comment == null ? "" : comment); //$NON-NLS-1$
		commit.setPromotedVersion(promote);
		// commits are ordered by time: the new one comes last
		commit.setCommittedOn(Math.max(System.currentTimeMillis(), latest == null ? 0 : latest.getCommittedOn() + 1));
		history.getVersions().add(commit);
		File dir = getFile(folder);
		store(new File(dir, HISTORY), marshal(history));

		SortedMap<String, File> files = new TreeMap<String, File>();
		list(dir, "", files, false); //$NON-NLS-1$
		File snapshot = versionDir(folder, commit.getVersion());
		DirectoryStructure next = getStructure();
		next.getFiles().removeIf(file -> file.getPath().startsWith(folder + "/")); //$NON-NLS-1$
		for (Map.Entry<String, File> file : files.entrySet()) {
			if (!HISTORY.equals(file.getKey()))
				store(new File(snapshot, file.getKey()), Files.readAllBytes(file.getValue().toPath()));
			next.getFiles().add(new VCFile(folder + "/" + file.getKey(), commit.getVersion())); //$NON-NLS-1$
		}
		next.setVersion(String.valueOf(Long.parseLong(next.getVersion()) + 1));
		store(new File(data, VERSIONS + "/" + STRUCTURE), marshal(next)); //$NON-NLS-1$
		return commit.getVersion();
	}

	private DirectoryStructure getStructure() {
		if (structure == null) {
			File file = new File(data, VERSIONS + "/" + STRUCTURE); //$NON-NLS-1$
			try {
				structure = file.isFile() ? unmarshal(DirectoryStructure.class, file) : null;
			} catch (IOException e) {
				throw new IllegalStateException("Unreadable " + file, e); //$NON-NLS-1$
			}
			if (structure == null)
				structure = new DirectoryStructure();
			if (structure.getVersion() == null)
				structure.setVersion("0"); //$NON-NLS-1$
			if (structure.getFiles() == null)
				structure.setFiles(new TreeSet<VCFile>());
		}
		return structure;
	}

	private File versionDir(String folder, String version) {
		return new File(data, VERSIONS + "/" + folder + "/" + checkInFolder(version)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void checkVersioned(String folder) {
		if (!folder.startsWith(META_AREA + "/") || folder.endsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalArgumentException(folder + " is no folder of the meta area"); //$NON-NLS-1$
		checkInFolder(folder);
	}

	private static String checkInFolder(String path) {
		if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || ("/" + path + "/").contains("/../") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				|| ("/" + path + "/").contains("/./")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new IllegalArgumentException("Not a relative path: " + path); //$NON-NLS-1$
		return path;
	}

	// ---- the unversioned server-owned files

	/**
	 * A file of the data folder (e.g. "packs/ID/software-pack.xml"), which may not exist.
	 */
	public File getFile(String path) {
		return new File(data, checkInFolder(path));
	}

	/**
	 * Writes an unversioned file (not under "metavc/"); the next sync ships it.
	 */
	public synchronized void writeFile(String path, byte[] content) throws IOException {
		if (path.startsWith(META_AREA + "/")) //$NON-NLS-1$
			throw new IllegalArgumentException(path + " is versioned: commit it"); //$NON-NLS-1$
		store(getFile(path), content);
		checksums.remove(path);
	}

	/**
	 * Writes the object's XML as an unversioned file.
	 */
	public synchronized void writeObject(String path, Object object) throws IOException {
		writeFile(path, marshal(object));
	}

	/**
	 * Reads a file of the data folder as an object of the type; null when there is no file.
	 */
	public synchronized <T> T readObject(String path, Class<T> type) throws IOException {
		File file = getFile(path);
		return file.isFile() ? unmarshal(type, file) : null;
	}

	/**
	 * Deletes an unversioned file; the next sync removes it from the consoles.
	 */
	public synchronized boolean removeFile(String path) {
		if (path.startsWith(META_AREA + "/")) //$NON-NLS-1$
			throw new IllegalArgumentException(path + " is versioned: commit its removal"); //$NON-NLS-1$
		checksums.remove(path);
		return getFile(path).delete();
	}

	/**
	 * Tells the consoles that the data changed; a console skips the event that carries its own
	 * originatorID (it syncs after its own commit), so null reaches every console.
	 */
	public static void publishSync(String originatorID) {
		EventsService.getInstance().publish(new SyncEvent(originatorID));
	}

	// ---- the sync

	/**
	 * Writes the sync's zip: "structure.xml", the server's structure (the area's version and every
	 * file the consoles hold, versioned or not, with its version), then each file whose version
	 * differs from the one in the client's structure. Where the client's area version is not one of
	 * this server's, every file goes. defaults are files that go where the data folder has none.
	 */
	public synchronized void writeSync(DirectoryStructure client, Map<String, byte[]> defaults, OutputStream out) throws IOException {
		SortedMap<String, File> files = new TreeMap<String, File>();
		for (VCFile file : getStructure().getFiles())
			files.put(file.getPath(), getFile(file.getPath()));
		for (String folder : SERVER_FOLDERS)
			list(getFile(folder), folder + "/", files, true); //$NON-NLS-1$
		DirectoryStructure next = new DirectoryStructure();
		next.setVersion(getAreaVersion());
		next.setFiles(new TreeSet<VCFile>());
		Map<String, String> versions = new HashMap<String, String>();
		for (VCFile file : getStructure().getFiles())
			versions.put(file.getPath(), file.getVersion());
		Map<String, String> held = new HashMap<String, String>();
		if (client != null && client.getFiles() != null && isKnownVersion(client.getVersion())) {
			for (VCFile file : client.getFiles())
				held.put(file.getPath(), file.getVersion());
		}
		SortedMap<String, File> changed = new TreeMap<String, File>();
		for (Map.Entry<String, File> file : files.entrySet()) {
			String version = versions.get(file.getKey());
			if (version == null)
				version = checksum(file.getKey(), file.getValue());
			next.getFiles().add(new VCFile(file.getKey(), version));
			if (!version.equals(held.get(file.getKey())))
				changed.put(file.getKey(), file.getValue());
		}
		SortedMap<String, byte[]> changedDefaults = new TreeMap<String, byte[]>();
		for (Map.Entry<String, byte[]> file : defaults.entrySet()) {
			if (files.containsKey(file.getKey()))
				continue;
			String version = checksum(file.getValue());
			next.getFiles().add(new VCFile(file.getKey(), version));
			if (!version.equals(held.get(file.getKey())))
				changedDefaults.put(file.getKey(), file.getValue());
		}
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(STRUCTURE));
		zip.write(marshal(next));
		for (Map.Entry<String, File> file : changed.entrySet()) {
			zip.putNextEntry(new ZipEntry(file.getKey()));
			Files.copy(file.getValue().toPath(), zip);
		}
		for (Map.Entry<String, byte[]> file : changedDefaults.entrySet()) {
			zip.putNextEntry(new ZipEntry(file.getKey()));
			zip.write(file.getValue());
		}
		zip.finish();
	}

	private boolean isKnownVersion(String version) {
		try {
			return version != null && Long.parseLong(version) <= Long.parseLong(getAreaVersion());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The version of an unversioned file, read again only when its time or length changed.
	 */
	private String checksum(String path, File file) throws IOException {
		String stamp = file.lastModified() + "/" + file.length(); //$NON-NLS-1$
		String[] known = checksums.get(path);
		if (known == null || !known[0].equals(stamp)) {
			known = new String[] { stamp, checksum(Files.readAllBytes(file.toPath())) };
			checksums.put(path, known);
		}
		return known[1];
	}

	/**
	 * The version of an unversioned file: its length and CRC-32.
	 */
	private static String checksum(byte[] content) {
		CRC32 crc = new CRC32();
		crc.update(content);
		return content.length + "-" + Long.toHexString(crc.getValue()); //$NON-NLS-1$
	}

	static void list(File dir, String prefix, SortedMap<String, File> out, boolean skipPrivate) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory()) {
				if (!(skipPrivate && PRIVATE.equals(child.getName())))
					list(child, prefix + child.getName() + "/", out, skipPrivate); //$NON-NLS-1$
			} else if (!child.getName().endsWith(".tmp")) { //$NON-NLS-1$
				out.put(prefix + child.getName(), child);
			}
		}
	}

	// ---- files and XML

	private static void store(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		File temp = File.createTempFile("write", ".tmp", file.getParentFile()); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Files.write(temp.toPath(), content);
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			temp.delete();
		}
	}

	static byte[] marshal(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DeliveryMarshaller.getInstance().marshalToOutputStream(object, bytes);
		} catch (DeliverySerializationException e) {
			throw new IOException("Could not write " + object, e); //$NON-NLS-1$
		}
		return bytes.toByteArray();
	}

	private static <T> T unmarshal(Class<T> type, File file) throws IOException {
		try {
			return DeliveryMarshaller.getInstance().unmarshalFromFile(type, file, false);
		} catch (DeliverySerializationException e) {
			throw new IOException("Could not read " + file, e); //$NON-NLS-1$
		}
	}
}

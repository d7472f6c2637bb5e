package com.privavik.pulse.client.metavc;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.WebServiceException;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The console's local data area (base path). Files are addressed by their path relative to the base
 * path, with "/": the version-controlled meta area under "metavc/", server-owned files elsewhere
 * (system-config/, packs/, ...). The state last received from the server is kept beside them under
 * ".metavc-server/" (the files of the meta area and structure.xml, the synced version and file
 * versions), so a local change is a difference to that copy and a revert needs no server.
 * <p>
 * A sync sends the synced structure and the locally modified files; the reply is a zip whose
 * "structure.xml" entry is the new structure and whose other entries are the files that changed
 * since the version sent. Files missing from the new structure are removed. A locally modified file
 * keeps its local content unless the sync resets local changes.
 */
public class DataService {

	public static final String BASE_PATH_PROPERTY = "com.privavik.pulse.admin.data"; //$NON-NLS-1$
	static final String META_AREA = "metavc"; //$NON-NLS-1$
	private static final String SERVER_AREA = ".metavc-server"; //$NON-NLS-1$
	private static final String STRUCTURE = "structure.xml"; //$NON-NLS-1$
	private static final String HISTORY = "history.xml"; //$NON-NLS-1$

	private static DataService instance;

	private final File basePath;
	private final String originatorID = UUID.randomUUID().toString();
	private final Set<String> flaggedModified = new HashSet<String>();
	private SortedSet<File> discardedLocalChanges;

	DataService(File basePath) {
		this.basePath = basePath;
		// the console's first login finds the folder and notes its sync there (ConsoleStartupServices)
		basePath.mkdirs();
	}

	public static synchronized DataService getInstance() {
		if (instance == null) {
			String path = System.getProperty(BASE_PATH_PROPERTY);
			instance = new DataService(path != null ? new File(path)
					: new File(System.getProperty("user.home"), ".sdc-admin-console")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return instance;
	}

	public File getBasePath() {
		return basePath;
	}

	/**
	 * Sent with every commit; sync events that carry it were caused by this console.
	 */
	public String getOriginatorID() {
		return originatorID;
	}

	public SortedSet<File> getDiscardedLocalChanges() {
		return discardedLocalChanges;
	}

	public void setDiscardedLocalChanges(SortedSet<File> discardedLocalChanges) {
		this.discardedLocalChanges = discardedLocalChanges;
	}

	public void sync(IProgressMonitor monitor, IProgressMonitor progress) throws DeliveryException {
		sync(monitor, progress, false);
	}

	/**
	 * Brings the local data area to the server's latest version. With resetLocalChanges the local
	 * changes are dropped and listed in getDiscardedLocalChanges.
	 */
	public synchronized void sync(IProgressMonitor monitor, IProgressMonitor progress, boolean resetLocalChanges) throws DeliveryException {
		SubMonitor sub = SubMonitor.convert(monitor, 10);
		DirectoryStructure current = readStructure();
		SyncMetaAreaRequest request = new SyncMetaAreaRequest();
		request.setStructure(current);
		for (String path : getLocallyChangedFiles(META_AREA)) {
			request.getModifiedFiles().add(new VCFile(path, getServerVersion(path)));
		}
		BinaryWebServiceResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
		if (response.getStream() == null) {
			throw new WebServiceException("Could not synchronize: " //$NON-NLS-1$
					+ (response.getStatus() == null ? "no data" : response.getStatus().getMessage())); //$NON-NLS-1$
		}
		sub.worked(5);
		Set<String> changed = new HashSet<String>();
		if (resetLocalChanges) {
			discardedLocalChanges = new TreeSet<File>();
			for (String path : getLocallyChangedFiles(META_AREA)) {
				discardedLocalChanges.add(new File(basePath, path));
				revertFile(path);
				changed.add(path);
			}
		}
		try {
			changed.addAll(apply(response.getStream(), current));
		} catch (IOException e) {
			throw new DeliveryDataException("Could not store the data received from the server", e); //$NON-NLS-1$
		}
		sub.worked(3);
		DeliveryDataService.getInstance().filesReceived(changed, sub.newChild(2));
	}

	private Set<String> apply(InputStream stream, DirectoryStructure previous) throws IOException, DeliveryException {
		Set<String> changed = new HashSet<String>();
		DirectoryStructure next = null;
		ZipInputStream zip = new ZipInputStream(stream);
		try {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.isDirectory())
					continue;
				String path = new Path(entry.getName()).makeRelative().toString();
				if (!new File(basePath, path).getCanonicalPath().startsWith(basePath.getCanonicalPath() + File.separator))
					throw new IOException("Entry outside the data area: " + entry.getName()); //$NON-NLS-1$
				if (STRUCTURE.equals(path)) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					zip.transferTo(bytes);
					next = DeliveryMarshaller.getInstance().unmarshalFromByteArray(DirectoryStructure.class, bytes.toByteArray(), false);
					continue;
				}
				boolean keepLocal = isVersioned(path) && isLocallyModified(path);
				File target = isVersioned(path) ? serverFile(path) : new File(basePath, path);
				target.getParentFile().mkdirs();
				Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// the history stays with the server's copy only
				if (isVersioned(path) && !keepLocal && !isHistory(path)) {
					copy(target, new File(basePath, path));
				}
				changed.add(path);
			}
		} finally {
			zip.close();
		}
		if (next != null) {
			Set<String> kept = new HashSet<String>();
			if (next.getFiles() != null) {
				for (VCFile file : next.getFiles()) {
					kept.add(file.getPath());
				}
			}
			if (previous.getFiles() != null) {
				for (VCFile file : previous.getFiles()) {
					if (!kept.contains(file.getPath())) {
						boolean keepLocal = isVersioned(file.getPath()) && isLocallyModified(file.getPath());
						serverFile(file.getPath()).delete();
						if (!keepLocal)
							new File(basePath, file.getPath()).delete();
						changed.add(file.getPath());
					}
				}
			}
			File structure = serverFile(STRUCTURE);
			structure.getParentFile().mkdirs();
			DeliveryMarshaller.getInstance().marshalToFile(next, structure);
		}
		return changed;
	}

	/**
	 * The version the server last gave for the meta area; null before the first sync.
	 */
	String getSyncedVersion() {
		return readStructure().getVersion();
	}

	private DirectoryStructure readStructure() {
		File file = serverFile(STRUCTURE);
		if (file.isFile()) {
			try {
				return DeliveryMarshaller.getInstance().unmarshalFromFile(DirectoryStructure.class, file, false);
			} catch (DeliveryException e) {
				// an unreadable state is a fresh start: the server sends everything
			}
		}
		DirectoryStructure structure = new DirectoryStructure();
		structure.setFiles(new TreeSet<VCFile>());
		return structure;
	}

	/**
	 * The server's version of a file of the meta area; null for a file that only exists locally.
	 */
	String getServerVersion(String path) {
		SortedSet<VCFile> files = readStructure().getFiles();
		if (files != null) {
			for (VCFile file : files) {
				if (path.equals(file.getPath()))
					return file.getVersion();
			}
		}
		return null;
	}

	/**
	 * Flags a file (relative to the base path) as changed, for the next commit and sync, even when
	 * its content matches the server's.
	 */
	public synchronized void addModifiedLocallyFile(IPath path) {
		flaggedModified.add(path.makeRelative().toString());
	}

	/**
	 * The locally changed files under the versioned root, relative to the base path: added,
	 * modified and removed ones.
	 */
	public SortedSet<IPath> getLocallyChangedFilesAt(IVersionedRoot root) {
		SortedSet<IPath> result = new TreeSet<IPath>((a, b) -> a.toString().compareTo(b.toString()));
		for (String path : getLocallyChangedFiles(folderOf(root))) {
			result.add(new Path(path));
		}
		return result;
	}

	synchronized SortedSet<String> getLocallyChangedFiles(String folder) {
		SortedSet<String> result = new TreeSet<String>();
		Set<String> paths = new HashSet<String>();
		list(new File(basePath, folder), folder, paths);
		list(serverFile(folder), folder, paths);
		for (String path : paths) {
			if (!isHistory(path) && isLocallyModified(path))
				result.add(path);
		}
		for (String path : flaggedModified) {
			if (path.startsWith(folder + "/")) //$NON-NLS-1$
				result.add(path);
		}
		return result;
	}

	private void list(File dir, String path, Set<String> out) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			String childPath = path + "/" + child.getName(); //$NON-NLS-1$
			if (child.isDirectory())
				list(child, childPath, out);
			else
				out.add(childPath);
		}
	}

	private boolean isLocallyModified(String path) {
		if (flaggedModified.contains(path))
			return true;
		File local = new File(basePath, path);
		File server = serverFile(path);
		if (local.isFile() != server.isFile())
			return true;
		if (!local.isFile())
			return false;
		try {
			return local.length() != server.length()
					|| !Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(server.toPath()));
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Puts back the server's copy of every locally changed file under the folder; files added
	 * locally are deleted.
	 */
	synchronized void revertLocallyChangedFiles(String folder) throws DeliveryDataException {
		for (String path : getLocallyChangedFiles(folder)) {
			revertFile(path);
		}
	}

	private void revertFile(String path) throws DeliveryDataException {
		flaggedModified.remove(path);
		File server = serverFile(path);
		File local = new File(basePath, path);
		if (server.isFile()) {
			try {
				copy(server, local);
			} catch (IOException e) {
				throw new DeliveryDataException("Could not revert " + path, e); //$NON-NLS-1$
			}
		} else if (local.exists() && !local.delete()) {
			throw new DeliveryDataException("Could not delete " + local); //$NON-NLS-1$
		}
	}

	/**
	 * Marks the listed files as committed: the local content becomes the server's copy.
	 */
	synchronized void committed(Set<String> paths) throws IOException {
		for (String path : paths) {
			flaggedModified.remove(path);
			File local = new File(basePath, path);
			if (local.isFile())
				copy(local, serverFile(path));
			else
				serverFile(path).delete();
		}
	}

	/**
	 * True once the server holds files of this versioned folder.
	 */
	boolean isOnServer(String folder) {
		return serverFile(folder).isDirectory();
	}

	File serverFile(String path) {
		return new File(new File(basePath, SERVER_AREA), path);
	}

	File getHistoryFile(IVersionedRoot root) {
		return serverFile(folderOf(root) + "/" + HISTORY); //$NON-NLS-1$
	}

	static String folderOf(IVersionedRoot root) {
		return root.getPathInMetaVC().toString();
	}

	private static boolean isHistory(String path) {
		return path.endsWith("/" + HISTORY); //$NON-NLS-1$
	}

	private static boolean isVersioned(String path) {
		return path.startsWith(META_AREA + "/"); //$NON-NLS-1$
	}

	private static void copy(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The current local content of a file of the versioned root; null when there is none.
	 */
	public IVersionedContent getCurrentFileFromLocalSystem(IVersionedRoot root, IPath path) {
		final File file = new File(basePath, folderOf(root) + "/" + path.makeRelative()); //$NON-NLS-1$
		if (!file.isFile())
			return null;
		return new IVersionedContent() {
			public File getPathOnLocalSystem() {
				return file;
			}
		};
	}

	/**
	 * A file of the server-owned area (e.g. a pack version's files); null when there is none.
	 */
	public IContent getNonVCContentFromLocalSystem(IPath path) {
		final File file = new File(basePath, path.makeRelative().toString());
		if (!file.isFile())
			return null;
		return new IContent() {
			public File getPathOnLocalSystem() {
				return file;
			}
		};
	}

	/**
	 * Writes a file of the versioned root; the file is written when the stream is closed and left as
	 * it was when the stream is cancelled.
	 */
	public CancellableOutputStream getOutputStreamToLocalFile(IVersionedRoot root, IPath path) throws IOException {
		final File file = new File(basePath, folderOf(root) + "/" + path.makeRelative()); //$NON-NLS-1$
		file.getParentFile().mkdirs();
		final File temp = File.createTempFile("write", ".tmp", file.getParentFile()); //$NON-NLS-1$ //$NON-NLS-2$
		final OutputStream out = new FileOutputStream(temp);
		return new CancellableOutputStream() {
			private boolean done;

			public void write(int b) throws IOException {
				out.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void cancel() {
				if (!done) {
					done = true;
					try {
						out.close();
					} catch (IOException e) {
						// the temporary file is deleted anyway
					}
					temp.delete();
				}
			}

			public void close() throws IOException {
				if (!done) {
					done = true;
					out.close();
					Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		};
	}

	public void removeLocalFile(IVersionedRoot root, IPath path) {
		new File(basePath, folderOf(root) + "/" + path.makeRelative()).delete(); //$NON-NLS-1$
	}

	/**
	 * The files of the folder (relative to it), as the model objects' content providers list them.
	 */
	String[] listFiles(String folder) {
		Set<String> paths = new TreeSet<String>();
		list(new File(basePath, folder), "", paths); //$NON-NLS-1$
		String[] result = new String[paths.size()];
		int i = 0;
		for (String path : paths) {
			result[i++] = path.substring(1);
		}
		return result;
	}
}

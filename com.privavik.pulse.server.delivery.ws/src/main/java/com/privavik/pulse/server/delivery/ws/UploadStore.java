package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The files that clients upload through file/upload (FileUploadHandler), kept in "uploads/" of
 * the data folder under the key of their UploadedFileIdentifier. A file is written chunk by chunk
 * into "KEY.part" and becomes "KEY" when its last chunk is finalized; it stays there, across
 * restarts, until the handler that takes it removes it.
 * <p>
 * For the handlers whose request names an upload (an {@code UploadedFileIdentifier} field):
 * <ul>
 * <li>{@link #getInstance()}</li>
 * <li>{@link #getFile(UploadedFileIdentifier)} / {@link #getFile(String)}: the finalized file of
 * that key, or null when there is none (unknown key, or upload not finished)</li>
 * <li>{@link #remove(String)}: deletes the file once it has been taken</li>
 * </ul>
 */
public class UploadStore {

	private static final String UPLOADS = "uploads"; //$NON-NLS-1$
	private static final String PART = ".part"; //$NON-NLS-1$
	private static final UploadStore instance = new UploadStore();

	public static UploadStore getInstance() {
		return instance;
	}

	private File getFolder() {
		return new File(MetaStore.getDataFolder(), UPLOADS);
	}

	/**
	 * @return the finalized file of the identifier's key, or null when there is none
	 */
	public File getFile(UploadedFileIdentifier identifier) {
		return identifier == null ? null : getFile(identifier.getKey());
	}

	/**
	 * @return the finalized file of the key, or null when there is none
	 */
	public File getFile(String key) {
		if (!isKey(key))
			return null;
		File file = new File(getFolder(), key);
		return file.isFile() ? file : null;
	}

	/**
	 * Deletes the upload of the key, finished or not.
	 */
	public synchronized void remove(String key) {
		if (isKey(key)) {
			new File(getFolder(), key).delete();
			new File(getFolder(), key + PART).delete();
		}
	}

	/**
	 * Writes one chunk at its offset. Without a key a new upload starts (at offset 0); with one,
	 * the chunk goes on at the offset, which may be at most the length written so far (a chunk
	 * sent again overwrites itself and what came after it).
	 *
	 * @return the upload's identifier, finalized when this was the last chunk
	 * @throws IOException for an unknown or finished upload, a gap before the offset, or a failed write
	 */
	synchronized UploadedFileIdentifier write(String key, long offset, byte[] payload, boolean finalize) throws IOException {
		File folder = getFolder();
		if (key == null) {
			if (offset > 0)
				throw new IOException("An upload starts at offset 0, not " + offset); //$NON-NLS-1$
			key = UUID.randomUUID().toString();
			folder.mkdirs();
			new File(folder, key + PART).createNewFile();
		}
		File part = isKey(key) ? new File(folder, key + PART) : null;
		if (part == null || !part.isFile())
			throw new IOException("No upload in progress with the key " + key); //$NON-NLS-1$
		RandomAccessFile out = new RandomAccessFile(part, "rw"); //$NON-NLS-1$
		try {
			long at = Math.max(offset, 0);
			if (at > out.length())
				throw new IOException("Chunk at " + at + " leaves a gap after the " + out.length() + " bytes received"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			out.setLength(at);
			out.seek(at);
			out.write(payload);
		} finally {
			out.close();
		}
		if (finalize && !part.renameTo(new File(folder, key)))
			throw new IOException("Cannot finish the upload " + key); //$NON-NLS-1$
		return new UploadedFileIdentifier(key, finalize);
	}

	/**
	 * Keys are the UUIDs this store hands out, so a key never names a file elsewhere.
	 */
	private static boolean isKey(String key) {
		try {
			return key != null && UUID.fromString(key).toString().equals(key);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}

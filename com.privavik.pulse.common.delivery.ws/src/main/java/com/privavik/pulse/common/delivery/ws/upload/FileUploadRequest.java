/*
 * Uploads a local file in chunks: each FileUploadRequest describes one chunk by index, byte
 * offset, length, checksum and a finalize flag. Its stream provider holds a reference back to the
 * request, so offset and length are read when the stream is opened and must be set on the request
 * first. The opened stream skips to the offset, LimitedLengthInputStream caps it at the chunk
 * length, and ProgressReportingInputStream reports bytes to an optional SubMonitor; a system
 * property tunes the read buffer size.
 */
package com.privavik.pulse.common.delivery.ws.upload;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

@XmlRootElement(name = "fileUploadRequest")
public class FileUploadRequest extends
		AuthenticatedWebServiceRequest<FileUploadResponse> implements
		IBinaryWebServiceRequest {
	
	private static final int UPLOAD_FILE_READ_BUFFER_DEFAULT_SIZE = 1024*1024;
	private static final String UPLOAD_FILE_READ_BUFFER_SIZE_PROPERTY = "com.privavik.secure.upload.file.read.buffer.size";
	
	/**
	 * Falls back to 1048576 bytes when the property is absent. For example "65536" gives 65536,
	 * while "0" or "-5" logs a warning and gives the default. "abc" also logs a warning and keeps
	 * the default, because parseInt throws before size is reassigned.
	 */
	public static int getUploadFileReadBufferSize() {
		int size = UPLOAD_FILE_READ_BUFFER_DEFAULT_SIZE;
		String property = System.getProperty(UPLOAD_FILE_READ_BUFFER_SIZE_PROPERTY); 
		if (property == null)
			return size;
		
		try {
			size = Integer.parseInt(property);
			if (size <= 0) {
				DeliveryLog.io().log(
						Level.WARNING,
						"Specified value [" + size + "] for " + UPLOAD_FILE_READ_BUFFER_SIZE_PROPERTY + " was 0 or less, using default value [" + UPLOAD_FILE_READ_BUFFER_DEFAULT_SIZE + "]",
						new IllegalArgumentException()
					);
				size = UPLOAD_FILE_READ_BUFFER_DEFAULT_SIZE;
			}
				
		} catch (NumberFormatException e) {
			DeliveryLog.io().log(
					Level.WARNING,
					"Specified value [" + property + "] for " + UPLOAD_FILE_READ_BUFFER_SIZE_PROPERTY + " could not be interpretted as a number",
					e
				);
		}
		
		return size;
	}

	/**
	 * Supplies the single payload stream for a FileUploadRequest; each call to getStreamByName
	 * opens a fresh FileInputStream, which the caller must close.
	 */
	public static class FileUploadProvider implements
			IBinaryStreamProvider {
		
		private static Set<String> STREAM_NAMES = Collections
				.singleton(PAYLOAD_NAME);
		
		private final File file;
		private final FileUploadRequest request;
		private SubMonitor monitor;

		public FileUploadProvider(File file,
				FileUploadRequest request) {
		
			this.file = file;
			this.request = request;
		}

		@Override
		public Set<String> getStreamNames() {
			return STREAM_NAMES;
		}

		@Override
		public InputStream getStreamByName(String streamName)
				throws IOException {
			// Builds the chain file, buffer, skip to the chunk offset, then length cap, so reads
			// start at the chunk and stop after payloadLength bytes; any other stream name yields
			// null.
			if (PAYLOAD_NAME.equals(streamName)) {
				InputStream in = new BufferedInputStream(new FileInputStream(
						file), FileUploadRequest.getUploadFileReadBufferSize());
				in.skip(request.getChunkOffset());
				in = new LimitedLengthInputStream(in, request.getPayloadLength());
				if (monitor != null) {
					// The task total equals the payload length, so the byte counts reported while
					// reading add up to it.
					monitor.beginTask("", request.getPayloadLength());
					return new ProgressReportingInputStream(in, monitor);
				} else {
					return in;
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Must be called before getStreamByName for progress to be reported; leaving the monitor
		 * null turns reporting off.
		 */
		public void initProgressMonitor(SubMonitor monitor) {
			this.monitor = monitor;
		}
	}
	
	/**
	 * Ends the stream after maxReadLength bytes by returning -1, even when the wrapped stream
	 * holds more.
	 */
	public static class LimitedLengthInputStream extends FilterInputStream {

		private final int maxReadLength;
		private int bytesRead = 0;

		public LimitedLengthInputStream(InputStream in, int maxReadLength) {
			super(in);
			this.maxReadLength = maxReadLength;
		}
		
		@Override
		public int read() throws IOException {
			if (bytesRead  >= maxReadLength)
				return -1;
			int nextByte = super.read();
			bytesRead++;
			return nextByte;
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			if (bytesRead  >= maxReadLength)
				return -1;
			int readLength = 0;
			// Trims the request to what is left: with a cap of 10, 8 bytes already read and length
			// 5, readLength becomes 2.
			if (length + bytesRead >= maxReadLength)
				readLength = maxReadLength - bytesRead;
			else 
				readLength = length;
			int newBytesRead = super.read(buffer, offset, readLength);
			bytesRead += newBytesRead;
			return newBytesRead;
					
		}
	}
	
	/**
	 * Forwards reads to the wrapped stream and reports each byte actually read to the monitor; end
	 * of stream (-1) and zero-length reads report nothing.
	 */
	public static class ProgressReportingInputStream extends FilterInputStream {
		protected IProgressMonitor monitor;

		public ProgressReportingInputStream(InputStream in,
				IProgressMonitor monitor) {
			super(in);
			this.monitor = monitor;
		}

		@Override
		public int read() throws IOException {
			int read = in.read();
			if (read >= 0) {
				monitor.worked(1);
			}
			return read;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			int read = in.read(buf, off, len);
			if (read > 0) {
				monitor.worked(read);
			}
			return read;
		}

		@Override
		public void close() throws IOException {
			// Closes only the wrapped stream; the monitor is left as is.
			in.close();
		}

	}
	
	public final static int PAYLOAD_MAX_LENGTH = 4 * 1024 * 1024; // 4MB

	public final static String PAYLOAD_NAME = "payload";
		
	private UploadedFileIdentifier fileIdentifier;
	private long chunkIndex;
	/**
	 * Starts at -1 until set; BufferedInputStream.skip skips nothing for a negative count, so an
	 * unset offset reads from the start of the file.
	 */
	private long chunkOffset = -1;
	private IBinaryStreamProvider provider;
	/**
	 * Bytes in this chunk; it caps the provider's stream and sets the progress total.
	 */
	private int payloadLength;
	private boolean finalize;
	private long payloadChecksum;

	public FileUploadRequest() {
		super(FileUploadResponse.class);
	}
	
	/**
	 * Binds a FileUploadProvider to this request and starts at chunk 0 with finalize off; offset,
	 * length and checksum still have to be set for each chunk.
	 */
	public FileUploadRequest(File file) {
		super(FileUploadResponse.class);
		setStreamProvider(new FileUploadProvider(file, this));
		setChunkIndex(0L);
		setFinalize(false);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "file/upload");
	}

	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	public void setFileIdentifier(UploadedFileIdentifier obj) {
		fileIdentifier = obj;
	}

	@XmlAttribute(name = "chunk-index")
	public long getChunkIndex() {
		return chunkIndex;
	}

	public void setChunkIndex(long next) {
		chunkIndex = next;
	}

	@XmlAttribute(name = "chunk-offset")
	public long getChunkOffset() {
		return chunkOffset;
	}

	public void setChunkOffset(long next) {
		chunkOffset = next;
	}

	@Override
	public void setStreamProvider(IBinaryStreamProvider provider) {
		this.provider = provider;
	}

	/**
	 * Kept out of the XML; the payload travels as the binary stream the provider returns.
	 */
	@Override
	@XmlTransient
	public IBinaryStreamProvider getStreamProvider() {
		return provider;
	}

	@XmlAttribute(name = "payload-length")
	public int getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(int length) {
		payloadLength = length;
	}

	public void setFinalize(boolean finalize) {
		this.finalize = finalize;
	}

	@XmlAttribute(name = "finalize")
	public boolean isFinalize() {
		return finalize;
	}

	public void setPayloadChecksum(long payloadChecksum) {
		this.payloadChecksum = payloadChecksum;
	}

	@XmlAttribute(name = "checksum")
	public long getPayloadChecksum() {
		return payloadChecksum;
	}
	
	/**
	 * Assumes the provider is a FileUploadProvider, as the File constructor sets. Any other
	 * provider makes the cast throw ClassCastException, and a null provider throws
	 * NullPointerException.
	 */
	public void initProgressMonitor(SubMonitor monitor) {
		((FileUploadProvider)getStreamProvider()).initProgressMonitor(monitor); 
	}
}

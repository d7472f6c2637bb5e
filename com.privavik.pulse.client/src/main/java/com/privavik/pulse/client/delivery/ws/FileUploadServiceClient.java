/*
 * Uploads a local file to the delivery service in chunks, sending each one as a FileUploadRequest
 * through DeliveryWebServiceClient.invoke. A single request object is reused for every chunk: each
 * pass sets its index, offset, payload length and a CRC32 of that chunk's bytes, and flags the
 * last chunk to finalize. The identifier returned for each chunk is put back on the request before
 * the next one, and the identifier from the last chunk is returned.
 */
package com.privavik.pulse.client.delivery.ws;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FileUploadServiceClient {
    
    private static final FileUploadServiceClient instance = new FileUploadServiceClient();

    private FileUploadServiceClient() {
        
    }
    
    public static FileUploadServiceClient getInstance() {
        return instance;
    }
    
    /**
     * Sends through the shared client returned by DeliveryWebServiceClient.getInstance().
     */
    public UploadedFileIdentifier upload(File file, IProgressMonitor monitor) throws DeliveryException, IOException {
        return upload(DeliveryWebServiceClient.getInstance(), file, monitor);
    }
    
    public UploadedFileIdentifier upload(DeliveryWebServiceClient client, File file, IProgressMonitor monitor) throws DeliveryException, IOException {
        // The default chunk size is 4 MiB.
        return upload(client, file, 4 * 1024 * 1024, monitor);
    }
    
    public UploadedFileIdentifier upload(DeliveryWebServiceClient client, File file, int chunkSize, IProgressMonitor monitor) throws DeliveryException, IOException {
        DeliveryLog.io().log(Level.INFO, "Starting upload of " + file.getAbsolutePath());
        
        UploadedFileIdentifier identifier = null;
                
        FileUploadRequest request = new FileUploadRequest(file);
        long fileSize = file.length();
        // Rounds up so a short tail gets its own chunk; for example, 10 MiB in 4 MiB chunks gives
        // ceil(2.5) = 3. An empty file gives 0 chunks, so the loop is skipped and null is
        // returned.
        int chunks = (int)Math.ceil((double)fileSize / chunkSize);
        // One unit of progress is reported at once, and each chunk's attempt gets one more.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Uploading " + file.getName(), chunks + 1);
        subMonitor.worked(1);
        try {
            for (int chunk = 0; chunk < chunks; chunk++) {
                request.setChunkIndex(chunk);
                // Widening to long before multiplying keeps offsets past 2 GiB from overflowing
                // int.
                request.setChunkOffset((long)chunk * chunkSize);
                // Only the last chunk can be short: with 10 MiB and 4 MiB chunks, chunk 2 carries
                // 10 - 8 = 2 MiB.
                request.setPayloadLength((int)Math.min(fileSize - (long)chunk * chunkSize, chunkSize));
                request.setPayloadChecksum(calculateChecksum(request, file));
                if (isLastChunk(chunk, chunks)) {
                    request.setFinalize(true);
                }
                
                // Retry each chunk up to 5 times, waiting a little longer after each failure
                FileUploadResponse response = null;
                int attempt = 0;
                // The post-increment makes attempt 1 to 5 inside the body, so the waits after
                // failures are 1 s, 2 s, 3 s and so on.
                while ((attempt++) < 5) {
                    request.initProgressMonitor(subMonitor.newChild(1));
                    response = client.invoke(request);
                    
                    if (response.isSuccess()) {
                        break;
                    } else {
                        // Resets the remaining work so the next attempt's child monitor can still
                        // report progress.
                        subMonitor.setWorkRemaining(chunks - chunk - 1);
                        try {
                            Thread.sleep(1000 * attempt);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag before turning the interruption into an
                            // IOException.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Upload of " + file.getAbsolutePath() + " was interrupted");
                        }
                    }
                }
                
                // Holds the last attempt's response; a failure there ends the upload with the
                // server's status message.
                if (response.isSuccess()) {
                    identifier = response.getFileIdentifier();
                    request.setFileIdentifier(identifier);
                } else {
                    throw new DeliveryException(response.getStatus().getMessage(), response.getStatus().getException());
                }
            }
        } finally {
            subMonitor.done();
        }
        DeliveryLog.io().log(Level.INFO, "Successfully uploaded " + file.getAbsolutePath() + " using file identifier: " + identifier);
        return identifier;
    }
    
    private long calculateChecksum(FileUploadRequest request, File file) throws IOException {
        CRC32 crc32 = new CRC32();
        InputStream chunkStream = new BufferedInputStream(new FileInputStream(file));
        // Moves to this chunk's offset so the checksum covers the same bytes the request sends.
        chunkStream.skip(request.getChunkOffset());
        FileUploadRequest.LimitedLengthInputStream lengthStream = new FileUploadRequest.LimitedLengthInputStream(chunkStream, request.getPayloadLength());
        CheckedInputStream checksumStream = new CheckedInputStream(lengthStream, crc32);
        try {
            byte[] buffer = new byte[2048];
            while (checksumStream.read(buffer) >= 0) {};
            return crc32.getValue();
        } finally {
            checksumStream.close();
        }
    }
    
    private boolean isLastChunk(int chunk, int chunks) {
        return (chunk + 1 == chunks);
    }

}

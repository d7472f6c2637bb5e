package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadResponse;

import java.io.IOException;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Answers file/upload: one chunk of a file, in the stream "payload", with its offset, length and
 * CRC32 checksum, written into the UploadStore. The answer carries the upload's identifier, which
 * the client sends with its next chunk; it is finalized after the last chunk. A chunk whose length
 * or checksum does not match, or that does not fit the upload, is refused with an error status,
 * and the client sends it again.
 */
class FileUploadHandler implements IWebServiceHandler<FileUploadRequest> {

	public IDeliveryWebServiceResponse handle(FileUploadRequest request, Map<String, byte[]> streams) throws Exception {
		byte[] payload = streams.get(FileUploadRequest.PAYLOAD_NAME);
		if (payload == null || payload.length != request.getPayloadLength())
			return refused(request, "Chunk " + request.getChunkIndex() + " has " + (payload == null ? "no" : payload.length) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " bytes instead of " + request.getPayloadLength()); //$NON-NLS-1$
		CRC32 crc = new CRC32();
		crc.update(payload);
		if (crc.getValue() != request.getPayloadChecksum())
			return refused(request, "Chunk " + request.getChunkIndex() + " does not match its checksum"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			String key = request.getFileIdentifier() == null ? null : request.getFileIdentifier().getKey();
			return new FileUploadResponse(UploadStore.getInstance().write(key, request.getChunkOffset(), payload, request.isFinalize()));
		} catch (IOException e) {
			return refused(request, e.getMessage());
		}
	}

	private static FileUploadResponse refused(FileUploadRequest request, String message) {
		return new FileUploadResponse(request.getFileIdentifier(), ServerDataFiles.error(0, message));
	}
}

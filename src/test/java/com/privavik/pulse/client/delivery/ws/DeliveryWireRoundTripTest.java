/*
 * Each test builds a request, sets a server function on the loopback that turns the decoded
 * request into a reply, and calls the client. It then checks the recorded headers and body against
 * the request and compares the reply with what the server gave. JUnit makes a new instance for
 * each test method, so the received list starts empty every time.
 */
package com.privavik.pulse.client.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryResponse;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.IHttpConnectionRequest;
import org.eclipse.maynstall.client.core.IHttpConnectionResponse;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.IMaynstallResponse;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

/**
 * Sends requests through DeliveryWebServiceClient to a loopback client that reads each body the way
 * the server does, answers with a marshalled response and hands it back through the client's wire
 * code.
 */
class DeliveryWireRoundTripTest {

	/** What the loopback saw of one request. */
	static class Received {
		/**
		 * Every header the request set through setRequestProperty, keyed by its name.
		 */
		Map<String, String> headers = new HashMap<String, String>();
		/**
		 * The request document after any zip or gzip wrapping has been removed.
		 */
		byte[] xml;
		/**
		 * The zip entries other than __requestData, keyed by entry name, which hold a request's
		 * binary payloads.
		 */
		Map<String, byte[]> streams = new HashMap<String, byte[]>();
	}

	/**
	 * execute is overridden so that every request is answered in memory, and the host and port
	 * given to the superclass are never dialled here.
	 */
	static class Loopback extends MaynstallClient {
		/**
		 * One entry per execute call, in call order, so a test can index chunks by position.
		 */
		final List<Received> received = new ArrayList<Received>();
		/**
		 * Set by each test before it invokes the client, because execute calls it for every
		 * request.
		 */
		Function<Received, IDeliveryWebServiceResponse> server;
		/**
		 * When true, the reply body is gzipped and the GZIP-Compressed header is set, which
		 * exercises the client's decoding.
		 */
		boolean gzipReply;

		Loopback() {
			super("127.0.0.1", 1, "http");
		}

		@Override
		public IMaynstallResponse execute(IMaynstallRequest request) {
			try {
				final Received in = new Received();
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Only the output stream keeps bytes: setData discards its argument and
				// acceptsByteArray reports false.
				request.toWire(new IHttpConnectionRequest() {
					public void setReadTimeout(int millis) {
					}
					public void setRequestProperty(String key, String value) {
						in.headers.put(key, value);
					}
					public OutputStream getOutputStream() {
						return body;
					}
					public boolean acceptsByteArray() {
						return false;
					}
					public void setData(byte[] data) {
					}
				});
				// The body is decoded by the headers it came with: a zip whose __requestData entry
				// is the XML, a gzip stream, or plain XML.
				if ("application/zip".equals(in.headers.get("Content-Type"))) {
					ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body.toByteArray()));
					// readAllBytes on a ZipInputStream stops at the end of the current entry, so
					// each map value holds exactly one entry.
					for (ZipEntry e; (e = zip.getNextEntry()) != null;)
						in.streams.put(e.getName(), zip.readAllBytes());
					// The XML entry is removed from streams, so that map holds only payloads,
					// which the upload test relies on when it expects one stream per request.
					in.xml = in.streams.remove("__requestData");
				} else if ("true".equals(in.headers.get("GZIP-Compressed"))) {
					in.xml = new GZIPInputStream(new ByteArrayInputStream(body.toByteArray())).readAllBytes();
				} else {
					in.xml = body.toByteArray();
				}
				received.add(in);

				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				OutputStream out = gzipReply ? new GZIPOutputStream(reply) : reply;
				DeliveryMarshaller.getInstance().marshalToOutputStream(server.apply(in), out);
				// Closing writes the gzip trailer, and it must happen before reply.size() and
				// toByteArray or the client would get a truncated stream.
				out.close();
				final Map<String, String> replyHeaders = new HashMap<String, String>();
				replyHeaders.put("sdc-response", "true");
				replyHeaders.put("Content-Length", String.valueOf(reply.size()));
				if (gzipReply)
					replyHeaders.put("GZIP-Compressed", "true");
				final byte[] replyBytes = reply.toByteArray();
				// The response object is created reflectively from the request's response class,
				// so that class needs a no-argument constructor.
				IMaynstallResponse response = (IMaynstallResponse) request.getResponseClass().getDeclaredConstructor().newInstance();
				response.fromWire(new IHttpConnectionResponse() {
					public int getResponseCode() {
						return 200;
					}
					public String getResponseMessage() {
						return "OK";
					}
					public String getHeaderField(String name) {
						return replyHeaders.get(name);
					}
					public String getContentType() {
						return "text/xml";
					}
					// A new stream on each call, so the response can read the body more than once.
					public InputStream getInputStream() {
						return new ByteArrayInputStream(replyBytes);
					}
					public void cleanup() {
					}
				});
				return response;
			} catch (Exception e) {
				// Checked failures are rethrown unchecked because execute declares no exceptions.
				throw new IllegalStateException(e);
			}
		}
	}

	private final Loopback loopback = new Loopback();
	/**
	 * The client is built on the loopback, so every invoke goes through execute above.
	 */
	private final DeliveryWebServiceClient client = DeliveryWebServiceClient.clientFor(loopback);

	DeliveryWireRoundTripTest() {
		// Version and key are set on the client rather than on each request; the login test reads
		// back the key's user "admin" as the username, although its request was built with
		// "Admin".
		client.setClientVersion(new Version(5, 1, 0));
		AuthenticationKey key = new AuthenticationKey();
		key.setKey("k-1");
		key.setUser("admin");
		client.setAuthentication(key);
	}

	/**
	 * Objects are compared through their marshalled XML text, not through equals.
	 */
	private static String xml(Object o) throws Exception {
		StringWriter w = new StringWriter();
		DeliveryMarshaller.getInstance().marshalToUTF8Writer(o, w);
		return w.toString();
	}

	private static <T> T read(Class<T> type, byte[] data) throws Exception {
		return DeliveryMarshaller.getInstance().unmarshalFromByteArray(type, data, true);
	}

	@Test
	void plainXmlLogin() throws Exception {
		AdminLoginRequest request = new AdminLoginRequest("Admin", "secret");
		AdminLoginResponse reply = new AdminLoginResponse();
		reply.setSystemAdmin(true);
		reply.setServerVersion(new Version(5, 1, 2));
		reply.setStatus(new Status(IStatus.INFO, "test", 7, "welcome", null));
		loopback.server = in -> reply;

		AdminLoginResponse response = client.invoke(request);

		Received in = loopback.received.get(0);
		assertEquals("text/xml", in.headers.get("Content-Type"));
		assertNull(in.headers.get("GZIP-Compressed"));
		// Unmarshalling the captured body and marshalling it again must give the same text as the
		// original request, which shows the body reached the loopback intact.
		assertEquals(xml(request), xml(read(AdminLoginRequest.class, in.xml)));
		assertEquals("admin", read(AdminLoginRequest.class, in.xml).getUsername());
		assertEquals(xml(reply), xml(response));
		assertTrue(response.isSuccess());
	}

	@Test
	void gzipAboveSizeLimit() throws Exception {
		ImportThirdPartyLibraryRequest request = new ImportThirdPartyLibraryRequest();
		request.setVersions(new TreeSet<ThirdPartyLibraryVersion>());
		// Sixty versions make the request XML longer than 4096 bytes, which the test asserts, and
		// the header check shows the client gzipped it.
		for (int i = 0; i < 60; i++) {
			ThirdPartyLibraryVersion version = new ThirdPartyLibraryVersion();
			version.setId("library-" + i);
			// Minor numbers 0 to 59 are distinct, so the filter on minor 7 finds exactly one
			// version.
			version.setVersion(new Version(1, i, 0));
			version.setTitle("Library number " + i);
			request.getVersions().add(version);
		}
		ImportThirdPartyLibraryResponse reply = new ImportThirdPartyLibraryResponse();
		reply.setStatus(new Status(IStatus.WARNING, "test", 3, "partly imported", null));
		loopback.server = in -> reply;
		loopback.gzipReply = true;

		ImportThirdPartyLibraryResponse response = client.invoke(request);

		Received in = loopback.received.get(0);
		assertEquals("true", in.headers.get("GZIP-Compressed"));
		assertTrue(in.xml.length > 4096);
		ImportThirdPartyLibraryRequest readBack = read(ImportThirdPartyLibraryRequest.class, in.xml);
		// a Set reads back unordered, so the versions are compared as a set
		assertEquals(request.getVersions(), readBack.getVersions());
		assertEquals("Library number 7", readBack.getVersions().stream()
				.filter(v -> v.getVersion().getMinor() == 7).findFirst().get().getTitle());
		assertEquals(xml(reply), xml(response));
		// A WARNING status still counts as success, and hasWarnings reports it.
		assertTrue(response.isSuccess() && response.hasWarnings());
	}

	@Test
	void binaryZipWithStreams() throws Exception {
		// 10000 bytes in chunks of 4096 give three requests of 4096, 4096 and 1808 bytes, so the
		// last chunk starts at offset 8192.
		byte[] content = new byte[10000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 31);
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		loopback.server = in -> {
			try {
				FileUploadRequest chunk = read(FileUploadRequest.class, in.xml);
				// The reply key is "file-" plus the chunk index and echoes the finalize flag, so
				// the third chunk answers "file-2" and finalized.
				return new FileUploadResponse(new UploadedFileIdentifier("file-" + chunk.getChunkIndex(), chunk.isFinalize()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};

		UploadedFileIdentifier id = FileUploadServiceClient.getInstance().upload(client, file, 4096, new NullProgressMonitor());

		assertEquals(3, loopback.received.size());
		ByteArrayOutputStream payloads = new ByteArrayOutputStream();
		for (Received in : loopback.received) {
			assertEquals("application/zip", in.headers.get("Content-Type"));
			assertEquals(1, in.streams.size());
			payloads.write(in.streams.get(FileUploadRequest.PAYLOAD_NAME));
		}
		// Concatenating the payloads in request order must rebuild the original content.
		assertArrayEquals(content, payloads.toByteArray());
		FileUploadRequest last = read(FileUploadRequest.class, loopback.received.get(2).xml);
		assertEquals(8192, last.getChunkOffset());
		// The last chunk carries the identifier returned for the chunk before it.
		assertEquals("file-1", last.getFileIdentifier().getKey());
		assertEquals("file-2", id.getKey());
		assertTrue(id.isFinalized());
	}
}

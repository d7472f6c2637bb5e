/*
 * Runs the console and signing-agent web-service clients over HTTP against the servlet that
 * ServletCalls holds, served by an embedded Jetty on a loopback port. Each test gets a fresh
 * temporary data folder. startServer configures ServletCalls on that folder and starts Jetty, and
 * stopServer stops Jetty and then restores ServletCalls. console() logs in as the admin of that
 * configuration, while newClient() gives a client with no authentication, as the agent is before
 * its login. The upload test checks how chunks are validated; the agent test follows the token
 * issue, the agent login, polling, download, finalisation and error reporting for queued signing
 * work.
 */
package com.privavik.pulse.server.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.common.delivery.ws.signing.SigningFinalizeWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningWorkErrorRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.tools.delivery.admin.internal.ClientAuthenticationService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * The calls of the console and of the signing agent, through their own web-service clients,
 * against the servlet under Jetty on 127.0.0.1: file uploads; the agent's login with a token from
 * the console, and its work cycle.
 */
class SigningAgentHandlersTest {

	/**
	 * Picked once when the class loads, so every test's Jetty listens on the same port and each
	 * test's configuration is told that port.
	 */
	private static final int PORT = freePort();

	/**
	 * Binding to port 0 on the loopback address lets the system choose a free port; the number is
	 * read, and the try block closes the socket so Jetty can bind that port afterwards.
	 */
	private static int freePort() {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (java.io.IOException e) {
			// A checked IOException cannot leave a static field initializer, so it is wrapped in
			// an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * JUnit creates a new folder for each test, so uploads, server.conf and server-runtime.xml
	 * never carry over from one test to the next.
	 */
	@TempDir
	File data;
	private Server jetty;
	private final ServletCalls calls = new ServletCalls();

	@BeforeEach
	void startServer() throws Exception {
		// server.conf is placed inside the data folder itself, and listening.port is set to PORT
		// so the server's configuration names the port that Jetty binds.
		calls.configure(new File(data, "server.conf"), data);
		calls.set("listening.port", String.valueOf(PORT));
		jetty = new Server(new InetSocketAddress("127.0.0.1", PORT));
		ServletContextHandler context = new ServletContextHandler();
		// One holder serves both path prefixes, so admin and build calls reach the same servlet
		// instance.
		ServletHolder servlet = new ServletHolder(calls.servlet);
		context.addServlet(servlet, "/ws/admin/*");
		context.addServlet(servlet, "/ws/build/*");
		jetty.setHandler(context);
		jetty.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		// Jetty stops first, so no request can reach the servlet once restore runs.
		jetty.stop();
		calls.restore();
	}

	/**
	 * Every client sends client version 4.5.0 and carries no authentication until one is set on
	 * it.
	 */
	private static DeliveryWebServiceClient newClient() {
		DeliveryWebServiceClient client = DeliveryWebServiceClient.clientFor(new MaynstallClient("127.0.0.1", PORT, "http"));
		client.setClientVersion(Version.parseVersion("4.5.0"));
		return client;
	}

	/**
	 * The admin login takes three steps in order. CheckClientVersionRequest returns the server's
	 * public key, which must be set on the ClientAuthenticationService singleton before encode is
	 * called on the password. The authentication from the AdminLoginRequest is then kept on the
	 * client for its later calls.
	 */
	private static DeliveryWebServiceClient console() throws Exception {
		DeliveryWebServiceClient console = newClient();
		ClientAuthenticationService.getInstance().setPublicKey(console.invoke(new CheckClientVersionRequest()).getPublicKey());
		console.setAuthentication(console.invoke(new AdminLoginRequest("admin", ClientAuthenticationService.getInstance().encode("s3cret")))
				.getAuthentication());
		return console;
	}

	/**
	 * Uploads 25 bytes in chunks of 10 (offsets 0, 10 and 20) and expects a finalized identifier
	 * whose stored file equals the content. It then sends chunks by hand: a checksum of 1 for
	 * bytes 0 to 9 fails, and the correct CRC32 starts a new, unfinished upload. A finalizing
	 * chunk at offset 20 skips bytes 10 to 19; it fails and leaves no stored file for that upload.
	 */
	@Test
	void fileUploadStoresTheFileChunkByChunk() throws Exception {
		DeliveryWebServiceClient console = console();
		File file = new File(data, "payload.bin");
		byte[] content = "twenty-five bytes of data".getBytes("UTF-8");
		Files.write(file.toPath(), content);

		UploadedFileIdentifier uploaded = FileUploadServiceClient.getInstance().upload(console, file, 10, new NullProgressMonitor());
		assertTrue(uploaded.isFinalized());
		assertArrayEquals(content, Files.readAllBytes(UploadStore.getInstance().getFile(uploaded).toPath()));

		// a chunk that does not match its checksum, and one that leaves a gap, are refused
		FileUploadRequest chunk = new FileUploadRequest(file);
		chunk.setChunkOffset(0);
		chunk.setPayloadLength(10);
		chunk.setPayloadChecksum(1);
		assertFalse(console.invoke(chunk).isSuccess());
		CRC32 crc = new CRC32();
		crc.update(content, 0, 10);
		chunk.setPayloadChecksum(crc.getValue());
		UploadedFileIdentifier started = console.invoke(chunk).getFileIdentifier();
		assertFalse(started.isFinalized());
		// The identifier returned for the first accepted chunk ties the later chunk to the same
		// upload.
		chunk.setFileIdentifier(started);
		chunk.setChunkOffset(20);
		chunk.setPayloadLength(5);
		crc.reset();
		crc.update(content, 20, 5);
		chunk.setPayloadChecksum(crc.getValue());
		chunk.setFinalize(true);
		assertFalse(console.invoke(chunk).isSuccess());
		assertTrue(UploadStore.getInstance().getFile(started) == null);
	}

	@Test
	void agentLogsInWithTheConsolesTokenAndSignsTheQueuedWork() throws Exception {
		DeliveryWebServiceClient console = console();
		// The console asks for an API token bound to the hash of a passphrase; the agent must
		// later present both the hash of that token and the hash of the same passphrase.
		APITokenRequest tokenRequest = new APITokenRequest();
		tokenRequest.setPassphraseHash(APITokenStore.hash("phrase1"));
		String token = console.invoke(tokenRequest).getToken();

		DeliveryWebServiceClient agent = newClient();
		SigningLoginRequest login = new SigningLoginRequest();
		login.setOperatingSystem("win32");
		login.setClientUUID("agent-1");
		login.setCapabilities(Collections.singleton(SignerCapabilities.EXE));
		// With no token hash the login is answered TOKEN_REQUIRED. With the token but the hash of
		// a different passphrase it is TOKEN_INVALID. Only when both match does it give an OK
		// status and an authentication key.
		assertEquals(SigningLoginHandler.TOKEN_REQUIRED, agent.invoke(login).getStatus().getCode());
		login.setTokenHash(APITokenStore.hash(token));
		login.setPassphraseHash(APITokenStore.hash("phrase2"));
		assertEquals(SigningLoginHandler.TOKEN_INVALID, agent.invoke(login).getStatus().getCode());
		login.setPassphraseHash(APITokenStore.hash("phrase1"));
		SigningLoginResponse loggedIn = agent.invoke(login);
		assertTrue(loggedIn.getStatus().isOK());
		agent.setAuthentication(loggedIn.getAuthentication());

		// until the console sets signing up there is no work; an unknown key is sent to log in again
		SigningGetWorkRequest poll = new SigningGetWorkRequest();
		// A timeout of 1 keeps each poll short while nothing is queued.
		poll.setTimeOut(1);
		SigningGetWorkResponse answer = agent.invoke(poll);
		assertFalse(answer.hasSigningInformation());
		assertTrue(answer.hasRegisteredOnServer());
		// Writing a windows-signing element into server-runtime.xml is what makes signing
		// information appear in the next poll.
		new File(data, "system-config").mkdirs();
		Files.writeString(new File(data, "system-config/server-runtime.xml").toPath(),
				"<server-runtime><windows-signing signer-subject=\"CN=Test\"/></server-runtime>");
		// A client with a key the server does not know gets the signing information but is marked
		// as not registered and is given no work.
		DeliveryWebServiceClient stranger = newClient();
		stranger.setAuthentication(new AuthenticationKey());
		stranger.getAuthentication().setKey("unknown");
		answer = stranger.invoke(poll);
		assertTrue(answer.hasSigningInformation() && !answer.hasRegisteredOnServer() && !answer.hasWork());

		File artifact = new File(data, "installer.exe");
		Files.writeString(artifact.toPath(), "unsigned installer");
		// Queues EXE work for the file; the agent's next poll returns its id, the subject argument
		// given here, and a URI from which to fetch the unsigned file.
		SigningService.Work work = SigningService.getInstance().queue(SignerCapabilities.EXE, artifact, artifact, "Signer",
				new TreeMap<String, String>(Map.of("subject", "CN=Test")));
		answer = agent.invoke(poll);
		assertEquals(work.getId(), answer.getWorkID());
		assertEquals("CN=Test", answer.getArguments().get("subject"));
		HttpURLConnection download = (HttpURLConnection) new URL(answer.getDownloadURI()).openConnection();
		// Bytes 9 to 17 of "unsigned installer" are the nine characters "installer", so a 206
		// answer with that body shows that the download honours ranges.
		download.setRequestProperty("Range", "bytes=9-17");
		assertEquals(206, download.getResponseCode());
		assertEquals("installer", new String(download.getInputStream().readAllBytes(), "UTF-8"));

		File signed = new File(data, "signed.exe");
		Files.writeString(signed.toPath(), "signed installer");
		SigningFinalizeWorkRequest finish = new SigningFinalizeWorkRequest();
		finish.setWorkID(work.getId());
		// The signed file is uploaded through the agent's own authenticated client with the
		// default chunk size, and the upload identifier goes into the finalize request. The work's
		// future then yields a file with the signed content, and finalizing the same work a second
		// time fails.
		finish.setUploadID(FileUploadServiceClient.getInstance().upload(agent, signed, new NullProgressMonitor()));
		assertTrue(agent.invoke(finish).getStatus().isOK());
		assertEquals("signed installer", Files.readString(work.getResult().get().toPath()));
		assertFalse(agent.invoke(finish).isSuccess());

		// The failure path: the queued work is taken by polling and reported as an error, so its
		// future completes exceptionally and get throws ExecutionException. With the queue empty
		// again, the next poll carries no work id.
		SigningService.Work failing = SigningService.getInstance().queue(SignerCapabilities.EXE, artifact, artifact, "Signer", null);
		SigningWorkErrorRequest error = new SigningWorkErrorRequest();
		error.setWorkID(agent.invoke(poll).getWorkID());
		error.setErrorDetails("no certificate");
		assertTrue(agent.invoke(error).getStatus().isOK());
		assertThrows(ExecutionException.class, () -> failing.getResult().get());
		assertNull(agent.invoke(poll).getWorkID());
	}
}

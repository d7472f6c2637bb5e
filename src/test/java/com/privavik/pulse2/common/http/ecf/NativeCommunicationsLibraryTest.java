/*
 * Serves a six-byte body with status 200, whatever Range header arrives, and asks
 * NativeCommunicationsLibrary for the contents from offset 4; only the last two bytes, ef, may
 * come back.
 */
package com.privavik.pulse2.common.http.ecf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class NativeCommunicationsLibraryTest {

	@Test
	void resumingFromAServerThatIgnoresRangesSkipsToTheOffset() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			byte[] body = "abcdef".getBytes(StandardCharsets.UTF_8);
			// The full length with status 200, never 206, is how a server that ignores ranges
			// answers, so the client has to drop the first 4 bytes itself.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try (InputStream in = new NativeCommunicationsLibrary().getContents(
				new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/file"), null, 4, new NullProgressMonitor())) {
			assertEquals("ef", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}
}

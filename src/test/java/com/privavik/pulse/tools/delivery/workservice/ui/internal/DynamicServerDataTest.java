/*
 * Reads a server list from a file URL and checks the entries it yields and the lookup of an entry
 * by server URL.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicServerDataTest {

	@Test
	void readsTheRemoteServerListSkippingCommentsAndBlankLines(@TempDir Path dir) throws Exception {
		Path list = dir.resolve("servers.txt");
		// Each entry is url|uuid|token; the comment line and the blank line are skipped, leaving
		// two entries.
		Files.writeString(list, "# servers\n\nhttp://hub.invalid:8443|client-a|key-1\nhttps://other.invalid:443|client-b|key-2\n");

		DynamicServerData data = DynamicServerData.readServersData(list.toUri().toURL());

		assertEquals(2, data.getServerData().size());
		ServerAccessData first = data.getServerData().get(0);
		// the port after the last colon is the port of the server's URL
		assertEquals("http://hub.invalid:8443", first.getUrl().toString());
		assertEquals("key-1", first.getToken());
		assertEquals("client-a", first.getUuid());
		// Lookup by URL returns the same entry object held in the list.
		assertSame(data.getServerData().get(1), data.getData(new URL("https://other.invalid:443")));
		// An address not in the list gives null.
		assertNull(data.getData(new URL("http://unknown.invalid")));
	}
}

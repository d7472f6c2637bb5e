/*
 * Checks that hostname replacement changes only the host of a URI and leaves the scheme, the port
 * and the percent-escaped path and query as they were.
 */
package com.privavik.pulse2.client.common.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class HostnameReplacementServicesTest {

	/** Only the host changes; escaped characters of path and query stay escaped. */
	@Test
	void keepsEscapedPathAndQuery() throws Exception {
		HostnameReplacementServices.setHostnamesToReplace(Collections.singletonMap("public.example", "mirror.example"));
		try {
			assertEquals(new URI("http://mirror.example:8080/a%2Fb%20c?q=x%26y"),
					HostnameReplacementServices.replaceHostnameIfNeeded(new URI("http://public.example:8080/a%2Fb%20c?q=x%26y")));
		} finally {
			// The mapping is static, so it is emptied in finally to keep it from reaching other
			// tests.
			HostnameReplacementServices.setHostnamesToReplace(Collections.<String, String> emptyMap());
		}
	}
}

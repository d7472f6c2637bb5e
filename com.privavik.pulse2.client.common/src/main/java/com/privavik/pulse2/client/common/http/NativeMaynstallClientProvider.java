/*
 * Supplies a NativeMaynstallClient for given connection settings. A MalformedURLException from
 * building the server URL is rethrown as an unchecked RuntimeException.
 */
package com.privavik.pulse2.client.common.http;

import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.IMaynstallClientProvider;

import java.net.MalformedURLException;

public class NativeMaynstallClientProvider implements IMaynstallClientProvider {

	
	public Object getMaynstallClient(AbstractConnectionSettings settings) {
		try {
			return new NativeMaynstallClient(settings);
		} catch (MalformedURLException e) {
			throw new RuntimeException("Unable to create HttpClientMaynstallClient", e);
		}
	}

}

package com.privavik.pulse2.common.http;

/**
 * Makes the protocol client that talks to the server with the given settings.
 */
public interface IMaynstallClientProvider {

	Object getMaynstallClient(AbstractConnectionSettings settings);
}

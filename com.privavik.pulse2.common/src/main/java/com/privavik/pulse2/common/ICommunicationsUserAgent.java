package com.privavik.pulse2.common;

/**
 * Supplies the User-Agent value a product sends with its communications.
 */
public interface ICommunicationsUserAgent {

	public String getPulseUserAgentValue();
}

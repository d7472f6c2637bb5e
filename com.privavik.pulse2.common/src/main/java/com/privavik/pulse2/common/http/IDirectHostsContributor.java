package com.privavik.pulse2.common.http;

/**
 * Names hosts that are reached without a proxy.
 */
public interface IDirectHostsContributor {

	boolean isDirectHost(String host);
}

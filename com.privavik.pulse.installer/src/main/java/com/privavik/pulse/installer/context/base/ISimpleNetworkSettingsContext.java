package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * The proxy the user set up for the installer's network access.
 */
public interface ISimpleNetworkSettingsContext extends ITypedContext {

	String getProxyServer();

	void setProxyServer(String server);

	int getProxyPort();

	void setProxyPort(int port);

	String getProxyUserName();

	void setProxyUserName(String userName);

	String getProxyPassword();

	void setProxyPassword(String password);

	String[] getNonProxyHosts();

	void setNonProxyHosts(String[] hosts);

	/**
	 * True while the proxy settings are being filled in from the saved ones.
	 */
	boolean isPrepopulatingProxyRequest();

	void setPrepopulatingProxyRequest(boolean prepopulating);
}

package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One line of the remote server list: <code>&lt;server url&gt;:&lt;port&gt;|&lt;delivery path&gt;|&lt;access key&gt;</code>.
 * The access key is the token of the connection, and the delivery path names the client on that
 * server; the list carries no passphrase.
 */
public class ServerAccessData {

	private final URL url;
	private final String deliveryPath;
	private final String accessKey;

	/**
	 * @param url the server's address, without the port
	 * @param port the port, which the server's URL gets
	 */
	public ServerAccessData(String address, URL url, String port, String deliveryPath, String accessKey) throws MalformedURLException {
		this.url = new URL(url.getProtocol(), url.getHost(), Integer.parseInt(port.trim()), url.getFile());
		this.deliveryPath = deliveryPath;
		this.accessKey = accessKey;
	}

	public URL getUrl() {
		return url;
	}

	public String getToken() {
		return accessKey;
	}

	public String getSecret() {
		return "";
	}

	public String getUuid() {
		return deliveryPath;
	}
}

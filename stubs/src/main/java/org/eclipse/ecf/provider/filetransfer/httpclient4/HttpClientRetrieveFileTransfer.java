/* Small stand-in for the ECF httpclient4 file-transfer provider, which no registry serves; written from its callers in this repository. */
package org.eclipse.ecf.provider.filetransfer.httpclient4;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.auth.NTCredentials;
import org.eclipse.ecf.core.util.Proxy;

public class HttpClientRetrieveFileTransfer {

	/**
	 * NTLM credentials for the proxy's user, given as "user" or as domain and user joined by a backslash, on this machine's host name;
	 * null when the proxy has no user name.
	 */
	public static NTCredentials createNTLMCredentials(Proxy proxy) {
		if (proxy == null || proxy.getUsername() == null)
			return null;
		String user = proxy.getUsername();
		String domain = null;
		int slash = user.indexOf('\\');
		if (slash >= 0) {
			domain = user.substring(0, slash);
			user = user.substring(slash + 1);
		}
		String workstation;
		try {
			workstation = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			workstation = null;
		}
		return new NTCredentials(user, proxy.getPassword(), workstation, domain);
	}
}

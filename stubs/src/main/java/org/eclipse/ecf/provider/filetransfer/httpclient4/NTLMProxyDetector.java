/* Small stand-in for the ECF httpclient4 file-transfer provider, which no registry serves; written from its callers in this repository. */
package org.eclipse.ecf.provider.filetransfer.httpclient4;

import org.apache.http.protocol.HttpContext;

/** Hands on to the detector of ECF's httpclient45 provider. */
public class NTLMProxyDetector {

	/** True when the proxy of the exchange held in context asked for NTLM authentication. */
	public static boolean detectNTLMProxy(HttpContext context) {
		return org.eclipse.ecf.internal.provider.filetransfer.httpclient45.NTLMProxyDetector.detectNTLMProxy(context);
	}
}

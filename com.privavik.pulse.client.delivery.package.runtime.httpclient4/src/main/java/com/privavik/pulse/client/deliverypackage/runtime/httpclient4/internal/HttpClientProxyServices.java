/*
 * Provides one shared instance that creates HttpClient 4 clients over a single, lazily built,
 * thread-safe connection manager and prepares each request before it is sent. Setup adds a
 * no-cache header and sets a 120 second read timeout and a 30 second connect timeout on the
 * client. When a proxy is selected for the URI, setup also sets the proxy host and places a
 * credentials provider in the per-request context. After the call, handleNTLMResponse rejects
 * NTLM-protected proxies unless a system property forces support.
 */
package com.privavik.pulse.client.deliverypackage.runtime.httpclient4.internal;

import com.privavik.pulse.client.deliverypackage.runtime.AbstractDeliveryTransport;
import com.privavik.pulse.client.deliverypackage.runtime.DeliveryProxyServices;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HttpContext;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.core.util.ProxyAddress;
import org.eclipse.ecf.provider.filetransfer.httpclient4.HttpClientRetrieveFileTransfer;
import org.eclipse.ecf.provider.filetransfer.httpclient4.NTLMProxyDetector;

public class HttpClientProxyServices {
    /**
     * Eager singleton reached through getDefault; the private constructor prevents any other
     * instance.
     */
    private static final HttpClientProxyServices INSTANCE = new HttpClientProxyServices();
    /**
     * Created on first use by getSharedConnectionManager and then reused by every client this
     * class creates.
     */
    private ClientConnectionManager connectionManager;

    private HttpClientProxyServices() { }

    public static HttpClientProxyServices getDefault() {
        return INSTANCE;
    }

    public void setupMethodAndClient(URI uri, HttpRequestBase httpMethod, HttpClient client, HttpContext httpContext) throws URISyntaxException {
        // max-age=0 asks intermediate caches to revalidate with the server instead of serving a
        // stored copy.
        httpMethod.addHeader("Cache-Control", "max-age=0"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // socket = data timeout
        client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);
        // connection timeout
        client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        
        setupProxy(uri, client, httpMethod, httpContext);
    }

    protected void setupProxy(URI uri, HttpClient client, HttpRequestBase method, HttpContext httpContext) throws URISyntaxException {
        IProxyData proxyData = DeliveryProxyServices.selectIProxy(uri);
        // When no proxy is selected, the connection is direct and no credentials are set.
        if (proxyData != null) {
            HttpHost proxy = new HttpHost(proxyData.getHost(), proxyData.getPort());
            client.getParams().setParameter(org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY, proxy);
            // Credentials are set when either a user or a password is present. Basic credentials
            // are scoped to the proxy host and port, and NTLM credentials are added for the ntlm
            // scheme when ECF can build them.
            if ((proxyData.getUserId() != null) || (proxyData.getPassword() != null)) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                        new AuthScope(proxyData.getHost(), proxyData.getPort()),
                        new UsernamePasswordCredentials(proxyData.getUserId(), proxyData.getPassword()));
                NTCredentials credentials = HttpClientRetrieveFileTransfer.createNTLMCredentials(toECFProxy(proxyData));
                if(credentials != null) {
                    credentialsProvider.setCredentials(
                        new AuthScope(proxyData.getHost(), proxyData.getPort(), AuthScope.ANY_REALM, "ntlm"), //$NON-NLS-1$
                        credentials);
                }
                
                // The provider goes into the per-request context rather than the client, so the
                // credentials apply only to this call.
                httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);
            }
        }
    }

    protected boolean hasForceNTLMProxyOption() {
        // Only whether the property exists matters; its value is ignored.
        if (System.getProperty("org.eclipse.ecf.provider.filetransfer.httpclient4.options.ForceNTLMProxy") != null) {
            return true;
        }
        return false;
    }

    public void handleNTLMResponse(HttpContext httpContext) throws IOException {
        // detectNTLMProxy inspects the context after the request has run. If an NTLM-protected
        // proxy was hit and the ForceNTLMProxy property is unset, the request fails with an
        // IOException.
        boolean hasProtectedResource = NTLMProxyDetector.detectNTLMProxy(httpContext);
        if (hasProtectedResource && !hasForceNTLMProxyOption()) {
            throw new IOException("HttpClient Provider is not configured to support NTLM proxy authentication. Please consider using the Java native communications available under preferences."); //$NON-NLS-1$
        }
    }

    public ClientConnectionManager getSharedConnectionManager() {
        // share a thread-safe connection manager between the HttpClients
        synchronized (this) {
            if (connectionManager == null) {
                connectionManager = new ThreadSafeClientConnManager();
            }
        }
        return connectionManager;
    }

    public HttpClient newHttpClient() {
        // Each call returns a new client, but all of them draw connections from the same shared
        // manager.
        HttpClient httpClient = new DefaultHttpClient(getSharedConnectionManager());
        // set the user agent
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, AbstractDeliveryTransport.getUserAgentValue());
        return httpClient;
    }
    
    public Proxy toECFProxy(IProxyData pd) {
        // Converts the Eclipse proxy data into ECF's Proxy form so that ECF can build NTLM
        // credentials from it.
        ProxyAddress proxyAddress = new ProxyAddress(pd.getHost(), pd.getPort());
        return new Proxy(Proxy.Type.HTTP, proxyAddress, pd.getUserId(), pd.getPassword());
    }
}

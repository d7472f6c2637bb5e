/*
 * Sends a delivery transport request with Apache HttpClient 4 and wraps the outcome in an
 * HttpClientTransportResponse. execute builds a GET, HEAD or POST and attaches a body to POSTs.
 * HttpClientProxyServices then applies timeouts, the cache header and proxy settings, and after
 * the call it checks the context for an NTLM proxy challenge. Failures inside the call are not
 * thrown; they become an error or cancel status on the returned response, so callers should check
 * that status before asking for the response code.
 */
package com.privavik.pulse.client.deliverypackage.runtime.httpclient4.internal;

import com.privavik.pulse.client.deliverypackage.runtime.AbstractDeliveryTransport;
import com.privavik.pulse.client.deliverypackage.runtime.api.transport.HttpMethod;
import com.privavik.pulse.client.deliverypackage.runtime.api.transport.TransportRequest;
import com.privavik.pulse.client.deliverypackage.runtime.api.transport.TransportResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The HttpClient4 transport implementation.
 *
 */
public class HttpClient4Transport extends AbstractDeliveryTransport {

    @Override
    protected String getECFTransferFactoryID() {
        return "org.eclipse.ecf.provider.filetransfer.httpclient"; //$NON-NLS-1$
    }

    @Override
    protected String configureSystemExclusionProperty(String properties) {
        // A null property string is returned unchanged; otherwise removeHttpClientProvider from
        // the base class edits the exclusion list.
        if (properties != null) {
            properties = removeHttpClientProvider(properties);
        }
        return properties;
    }

    @Override
    public TransportResponse execute(TransportRequest request,
        IProgressMonitor progressMonitor) {
        HttpClient client = HttpClientProxyServices.getDefault().newHttpClient();
        URI uri = request.getUri();
        HttpRequestBase httpMethod = getMethod(request, uri);
        if (httpMethod instanceof HttpPost) {
            byte[] requestData = request.getRequestData();
            InputStream requestInputStream = request.getInputStream();
            // The stream's reported length is used whenever a stream is present, even if byte data
            // is also set; otherwise the byte array length is used, or 0 when neither exists.
            // Example: a 12-byte array and no stream give 12.
            long contentLength = requestInputStream != null ?  request.getInputStreamContentLength() : (requestData != null ? requestData.length : 0);
            HttpEntity httpEntity = null;
            if (requestInputStream != null && contentLength > 0) {
                httpEntity = new InputStreamEntity(requestInputStream, request.getInputStreamContentLength());
            } else if (requestData != null && requestData.length > 0) {
                httpEntity = new ByteArrayEntity(requestData);  
            }
            // The entity is attached only when the computed length is positive, so a POST with no
            // data is sent without a body.
            if (httpEntity != null && contentLength > 0) {
                ((HttpPost)httpMethod).setEntity(httpEntity);
            }
        }
        httpMethod.setHeader("Accept", "application/xml,image/png,*/*");//$NON-NLS-1$//$NON-NLS-2$

        // The response is created before the call so that every failure path below can still
        // return it with a status set.
        HttpClientTransportResponse response = new HttpClientTransportResponse(request);
        try {
            BasicHttpContext httpContext = new BasicHttpContext();
            HttpClientProxyServices.getDefault().setupMethodAndClient(uri, httpMethod, client, httpContext);
            HttpResponse httpResponse = client.execute(httpMethod, httpContext);
            response.setHttpResponse(httpResponse);

            // Runs after the HTTP response is stored, so if it throws, the catch-all below records
            // an error status while the response keeps its HTTP data.
            HttpClientProxyServices.getDefault().handleNTLMResponse(httpContext);

            // A cancel noticed after a successful call still marks the response as cancelled, but
            // the HTTP response is kept.
            if (progressMonitor.isCanceled()) {
                response.setStatus(Status.CANCEL_STATUS);
            }
            return response;
            
        } catch (ConnectTimeoutException e) {
            // Connect and socket timeouts both produce an error status with HTTP code 408
            // (HTTP_CLIENT_TIMEOUT), unless the monitor was cancelled, in which case they are
            // reported as a cancel.
            if (progressMonitor.isCanceled()) {
                response.setStatus(Status.CANCEL_STATUS);
            } else {
                response.setStatus(new Status(IStatus.ERROR, HttpClient4Activator.PLUGIN_ID, HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Timed out while checking connectivity to " + uri, e)); //$NON-NLS-1$
            }
            return response;
        } catch (SocketTimeoutException e) {
            if (progressMonitor.isCanceled()) {
                response.setStatus(Status.CANCEL_STATUS);
            } else {
                response.setStatus(new Status(IStatus.ERROR, HttpClient4Activator.PLUGIN_ID, HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Timed out while checking connectivity to " + uri, e)); //$NON-NLS-1$
            }
            return response;
        } catch(Throwable t) {
            // Every other failure, including setup errors and the NTLM rejection, produces an
            // error status with code -5 and the cause attached.
            if (progressMonitor.isCanceled()) {
                response.setStatus(Status.CANCEL_STATUS);
            } else {
                response.setStatus(new Status(IStatus.ERROR, HttpClient4Activator.PLUGIN_ID, -5, "Could not connect to " + uri, t)); //$NON-NLS-1$
            }
            return response;
        }
    }

    /**
     * Maps only GET, HEAD and POST; any other method throws IllegalStateException, and because
     * execute calls this before its try block, that exception reaches the caller.
     */
    private HttpRequestBase getMethod(TransportRequest request, URI uri) {
        switch (request.getMethod()) {
            case GET:
                return new HttpGet(uri);
            case HEAD:
                return new HttpHead(uri);
            case POST:
                return new HttpPost(uri);
            default: throw new IllegalStateException("Method " + request.getMethod() + " not supported"); //$NON-NLS-1$//$NON-NLS-2$
        }
    }
}

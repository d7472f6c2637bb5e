/*
 * Adapts an Apache HttpClient 4 response to the TransportResponse API. The HTTP response is set
 * only after the call returns and stays null when execute fails early. In that case headers read
 * as null, close does nothing, and getResponseCode throws with the stored status as its cause.
 */
package com.privavik.pulse.client.deliverypackage.runtime.httpclient4.internal;

import com.privavik.pulse.client.deliverypackage.runtime.api.transport.TransportRequest;
import com.privavik.pulse.client.deliverypackage.runtime.api.transport.TransportResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.CoreException;

public class HttpClientTransportResponse extends TransportResponse {

    private HttpResponse httpResponse;
    
    public HttpClientTransportResponse(TransportRequest request) {
        super(request);
    }

    public void setHttpResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }
    
    @Override
    public InputStream getInputStream() throws IOException {
        // There is no null check here, so this must only be called after setHttpResponse with a
        // response that carries an entity.
        return httpResponse.getEntity().getContent();
    }

    @Override
    public void close() throws IOException {
        if (httpResponse != null) {
            // Consuming the entity reads any remaining content so the connection can go back to
            // the shared pool.
            EntityUtils.consume(this.httpResponse.getEntity());
        }
    }

    @Override
    public String getHeader(String headerName) {
        if (httpResponse == null) {
            return null;
        }
        Header header = httpResponse.getFirstHeader(headerName);
        if (header == null) {
            return null;
        }
        return header.getValue();
    }

    @Override
    public int getResponseCode() {
        if (httpResponse == null) {
            // A non-OK status, as set by execute on failure, becomes the CoreException cause;
            // otherwise the failure is reported as unknown.
            if (getStatus() != null && !getStatus().isOK()) {
                Exception cause = new CoreException(getStatus());
                throw new IllegalStateException("Failure preparing HttpClient4 for request to check for updates", cause); //$NON-NLS-1$
            } else {
                throw new IllegalStateException("Failure preparing HttpClient4 for request to check for updates; unknown failure"); //$NON-NLS-1$
            }
        }
        return httpResponse.getStatusLine().getStatusCode();
    }

}

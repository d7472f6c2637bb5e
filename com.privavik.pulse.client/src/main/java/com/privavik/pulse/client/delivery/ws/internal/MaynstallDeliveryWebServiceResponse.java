/*
 * Reads an HTTP response for the Maynstall client: fromWire rejects any status other than 200,
 * records Content-Length and the sdc-response header, and wraps the body stream, gunzipping it
 * when GZIP-Compressed is "true". The wrapped stream releases the connection through
 * response.cleanup() when closed, so callers need to close getInputStream().
 */
package com.privavik.pulse.client.delivery.ws.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.eclipse.maynstall.client.core.IHttpConnectionResponse;
import org.eclipse.maynstall.client.core.IMaynstallResponse;

public class MaynstallDeliveryWebServiceResponse implements IMaynstallResponse
{
    // Fields ========================================================================================================

    private InputStream in;
    /**
     * Stays -1 when the server sent no Content-Length header.
     */
    private long length = -1;
    private boolean sdcResponse;

    // Methods =======================================================================================================

    public void fromWire(final IHttpConnectionResponse response) throws IOException {
        this.sdcResponse = "true".equals(response.getHeaderField("sdc-response"));
        
        if (response.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            // The connection is cleaned up before throwing, since no stream will be handed out for
            // a caller to close.
            response.cleanup();
            throw new IOException("Error from HTTP server [" + response.getResponseCode() + " - " + response.getResponseMessage() + "]");
        }
        
        String result = response.getHeaderField("Content-Length");
        if (result != null)
        {
            this.length = Long.parseLong(result);
        }
        
        InputStream inputStream = response.getInputStream();
        
        if ("true".equals(response.getHeaderField("GZIP-Compressed")))
        {
            try
            {
                // The GZIPInputStream constructor reads the gzip header, so a bad or truncated
                // header fails here and the connection is released.
                inputStream = new GZIPInputStream(inputStream);
            }
            catch (IOException e)
            {
                response.cleanup();
                throw e;
            }
        }
        
        this.in = new FilterInputStream(inputStream)
        {
            @Override
            public void close() throws IOException
            {
                // Closes the underlying stream first, then releases the connection.
                super.close();
                response.cleanup();
            }
        };
    }

    public InputStream getInputStream()
    {
        return this.in;
    }

    public long getLength()
    {
        return this.length;
    }

    public boolean isError()
    {
        return false;
    }

    /**
     * Takes the stream as given, without status checks, decompression or cleanup on close.
     */
    @Override
    public void fromWire(InputStream in)
    {
        this.in = in;
    }
    
    public boolean isStandardSDCResponse() {
        return this.sdcResponse;
    }

}
